package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnUiState
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Periodic State Sync
 *
 * - Periodically fetches the daemon state over IPC and applies it to the local UI state
 *   when the sync rules say the server state should win.
 * - Skips the RPC when socket events were received recently.
 * - A completed command triggers an immediate sync after a short settle delay.
 */
internal class VpnPeriodicStateSync(
    private val scope: CoroutineScope,
    private val ipcClient: VpnStateSyncClient,
    private val stateStore: VpnUiStateStore,
    private val socketProbe: RpcSocketProbe,
    private val isShutdown: AtomicBoolean,
    private val logger: VpnLogger,
    private val config: VpnStateSynchronizationConfig,
    private val contactTracker: IpcContactTracker
) : CommandCompletionNotifier {

    // CONFLATED ensures that if we receive several command completions in a row,
    // we only sync once.
    private val immediateSyncTrigger = Channel<Unit>(Channel.CONFLATED)

    /**
     * Time comes from the config provider, so the skip window follows whatever clock the config
     * supplies.
     */
    private fun now(): Long = config.timeProvider.invoke()

    private suspend fun performStateSync() {
        val now = now()

        // 1. PRIORITY CHECK: Did we just see valid events?
        // If the Socket is talking to us, we don't need to poll.
        val timeSinceLastEvent = now - contactTracker.lastEventTimeMs()
        // A clock that moves backwards gives a negative gap, which is below the threshold and also
        // skips the sync.
        if (timeSinceLastEvent < config.stateSyncSkipIfEventsRecentMs) {
            logger.log(
                VpnLogger.Level.VERBOSE,
                config.tag,
                "State sync skipped: events received ${timeSinceLastEvent}ms ago " +
                        "(threshold: ${config.stateSyncSkipIfEventsRecentMs}ms)"
            )
            return
        }

        // 2. FILE CHECK: Does the socket still exist?
        if (!socketProbe.exists()) return

        // 3. RPC CHECK: Fallback to polling
        val ipcState = try {
            ipcClient.state()
        } catch (e: IOException) {
            // IO failures are ignored silently
            return
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be swallowed by the generic catch below, or
            // the launched loop could not be stopped by cancelling the scope.
            throw e
        } catch (e: Exception) {
            logger.log(VpnLogger.Level.DEBUG, config.tag, "State sync RPC failed: ${e.message}")
            return
        }

        // Contact is recorded only after a successful RPC; failed calls return before this line
        // and leave the tracker unchanged.
        contactTracker.onRpcContact(now())
        val serverState = VpnUiStateRules.mapIpcState(ipcState) { unknownReason ->
            logger.log(
                VpnLogger.Level.ERROR,
                config.tag,
                "Unknown disconnect reason from IPC during periodic sync: '$unknownReason'. Mapping to ConnectionLost."
            )
        }

        // Returning null from the mutation leaves the local state untouched, and the transition
        // block below then does not run.
        stateStore.mutate { localState ->
            if (!VpnStateSyncRules.shouldApplyServerState(localState, serverState)) {
                null
            } else {
                logger.log(
                    VpnLogger.Level.WARNING,
                    config.tag,
                    "State sync detected divergence: " +
                            "local=${localState::class.simpleName} (v=${VpnUiStateRules.extractVersion(localState)}), " +
                            "server=${serverState::class.simpleName} (v=${VpnUiStateRules.extractVersion(serverState)}). " +
                            "Updating local state."
                )
                serverState
            }
        }?.let { transition ->
            logger.log(
                VpnLogger.Level.INFO,
                config.tag,
                "State: ${transition.previous::class.java.simpleName} → ${transition.current::class.java.simpleName} (sync)"
            )
            // Connected and Disconnected are the only states that get the stable-cache log line.
            logStableCacheWriteIfNeeded(transition.current)
        }
    }

    private fun logStableCacheWriteIfNeeded(state: VpnUiState) {
        when (state) {
            is VpnUiState.Connected,
            is VpnUiState.Disconnected -> {
                logger.log(
                    VpnLogger.Level.VERBOSE,
                    config.tag,
                    "Stable state cached"
                )
            }
            else -> Unit
        }
    }

    private suspend fun trySyncSafely() {
        try {
            performStateSync()
        } catch (e: CancellationException) {
            // Rethrow cancellation to allow structured concurrency to clean up
            throw e
        } catch (e: Exception) {
            // Log and swallow other errors so the sync loop survives transient failures
            logger.log(VpnLogger.Level.DEBUG, config.tag, "Periodic state sync failed: ${e.message}")
        }
    }

    /**
     * Waits for initial delay or immediate trigger.
     *
     * @return true if an immediate sync was requested during the delay,
     * false otherwise (including when the delay is disabled).
     */
    private suspend fun waitForInitialDelay(): Boolean {
        // A zero or negative initial delay skips the wait, so no immediate sync happens before the
        // regular loop.
        if (config.stateSyncInitialDelayMs <= 0) return false

        // A null result means the timeout expired with no trigger, so only a received command
        // completion counts as a request.
        val immediateSyncRequested = withTimeoutOrNull(config.stateSyncInitialDelayMs) {
            immediateSyncTrigger.receive()
        } != null

        if (immediateSyncRequested) {
            // Give the daemon time to settle before syncing.
            delay(config.postCommandVerifyDelayMs)
            logger.log(
                VpnLogger.Level.DEBUG,
                config.tag,
                "Immediate sync triggered during initial delay"
            )
        }

        return immediateSyncRequested
    }

    private suspend fun waitForNextSync() {
        val immediateSyncRequested = withTimeoutOrNull(config.stateSyncIntervalMs) {
            immediateSyncTrigger.receive()
        } != null

        if (immediateSyncRequested) {
            // Give the daemon time to settle before syncing.
            delay(config.postCommandVerifyDelayMs)
            logger.log(VpnLogger.Level.DEBUG, config.tag, "Immediate sync triggered by command completion")
        }
    }

    override fun onCommandCompleted() {
        // Signals that an operation happened. We wait for it to settle, then check state.
        immediateSyncTrigger.trySend(Unit)
    }

    fun start() {
        // The loop runs in the given scope, so cancelling that scope stops it; each call launches
        // a separate loop.
        scope.launch {
            // 1. Initial Delay
            val immediateSyncRequested = waitForInitialDelay()

            // 2. Initial Sync (only if requested during the initial delay)
            if (immediateSyncRequested) {
                trySyncSafely()
            }

            // After the initial phase the loop always waits a full interval (or a trigger) before
            // its next sync, so a sync done during the initial delay is not repeated straight
            // away.
            if (isShutdown.get()) return@launch

            // 3. Regular Loop
            waitForNextSync()

            // Shutdown is checked both before and after each sync, so a shutdown set during the
            // RPC ends the loop without waiting another interval.
            while (!isShutdown.get()) {
                trySyncSafely()
                if (isShutdown.get()) break
                waitForNextSync()
            }
        }
        logger.log(
            VpnLogger.Level.DEBUG,
            config.tag,
            "Periodic state sync started (interval: ${config.stateSyncIntervalMs}ms)"
        )
    }
}
