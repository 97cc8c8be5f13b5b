/*
 * Runs shutdown once, guarded by the flag it shares with the runtime. It closes pending commands,
 * then the scope, then the cache, each through a lambda supplied by the caller. A failing cache
 * close is only logged, so shutdown still completes. shutdownAndJoin adds a wait for the scope.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnLogger

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal class VpnStateHolderShutdownCoordinator(
    private val logger: VpnLogger,
    private val tag: String,
    private val isShutdown: AtomicBoolean,
    private val closePendingCommands: () -> Unit,
    private val closeScope: () -> Unit,
    private val closeCache: () -> Unit,
    private val joinScope: suspend () -> Unit
) {

    fun shutdown() {
        // Setting the flag first also makes any later runtime start a no-op.
        if (!isShutdown.compareAndSet(false, true)) {
            logger.log(VpnLogger.Level.WARNING, tag, "shutdown() called but already shutdown")
            return
        }

        logger.log(VpnLogger.Level.INFO, tag, "Shutting down VpnStateHolder")
        closePendingCommands()
        closeScope()
        try {
            closeCache()
        } catch (error: Exception) {
            logger.log(
                VpnLogger.Level.WARNING,
                tag,
                "Error closing cache during shutdown: ${error.message}"
            )
        }
        logger.log(VpnLogger.Level.INFO, tag, "VpnStateHolder shutdown complete")
    }

    /**
     * A repeated call only logs that shutdown already ran, but it still waits on the scope.
     */
    suspend fun shutdownAndJoin() {
        shutdown()
        try {
            joinScope()
        } catch (e: CancellationException) {
            // Cancellation while joining is ignored; shutdown itself has already run.
        }
    }
}
