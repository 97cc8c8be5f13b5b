/*
 * Bundles a coroutine scope with the job that owns it, plus its tag and name, so callers can
 * cancel it without waiting or suspend until it has finished.
 */
package com.lanlevio.basevpn.vpn.platform.coroutines

import androidx.annotation.RestrictTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ManagedScope(
    public val tag: ScopeTag,
    public val scope: CoroutineScope,
    public val job: Job,
    public val name: String,
) : AutoCloseable {
    override fun close() {
        job.cancel()
    }

    public suspend fun cancelAndJoin() {
        job.cancelAndJoin()
    }
}
