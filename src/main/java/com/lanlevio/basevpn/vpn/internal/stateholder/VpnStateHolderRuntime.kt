/*
 * Starts the two supplied jobs at most once, state sync first and then the command executor. The
 * shutdown flag is shared with the shutdown coordinator, so a start after shutdown is logged and
 * ignored, and so is a repeated start.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnLogger

import java.util.concurrent.atomic.AtomicBoolean

internal class VpnStateHolderRuntime(
    private val logger: VpnLogger,
    private val tag: String,
    private val isShutdown: AtomicBoolean,
    private val startStateSync: () -> Unit,
    private val startCommandExecutor: () -> Unit
) {
    private val started = AtomicBoolean(false)

    fun start() {
        if (isShutdown.get()) {
            logger.log(VpnLogger.Level.WARNING, tag, "Runtime start requested after shutdown")
            return
        }
        // compareAndSet keeps the once-only rule even when two threads call start at the same
        // time.
        if (!started.compareAndSet(false, true)) {
            logger.log(VpnLogger.Level.WARNING, tag, "Runtime already started")
            return
        }
        startStateSync()
        startCommandExecutor()
        logger.log(VpnLogger.Level.DEBUG, tag, "Runtime started")
    }
}
