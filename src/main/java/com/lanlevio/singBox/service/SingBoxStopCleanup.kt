/*
 * Stops the current runtime from a suspend caller without letting cancellation cut the cleanup
 * short, and clears the saved configuration first.
 */
package com.lanlevio.singBox.service

import com.lanlevio.singBox.SingBoxConfiguration

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun stopRuntimeNonCancellable(
    runtimeRef: AtomicReference<SingBoxRuntime?>,
    configRef: AtomicReference<SingBoxConfiguration?>,
) =
    withContext(NonCancellable) {
        configRef.set(null)
        // getAndSet hands the runtime to one caller only. Any other caller sees null and returns
        // null.
        val runtime = runtimeRef.getAndSet(null) ?: return@withContext null
        runtime.close()
    }
