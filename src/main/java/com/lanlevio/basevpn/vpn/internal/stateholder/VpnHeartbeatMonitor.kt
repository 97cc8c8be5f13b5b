/*
 * Runs one long-lived coroutine per start call that periodically asks VpnStateSyncRules whether
 * IPC contact has been silent too long. When it has, the coroutine replaces the UI state with
 * ServiceUnavailable carrying Timeout. Each tick reads the clock once, then decides and writes
 * inside a single stateStore.mutate call, so the decision and the write see the same current
 * state. The resulting transition is logged afterwards. The loop stops on the shared isShutdown
 * flag and reads last-contact times that IpcContactTracker receives from elsewhere.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.UnavailableReason
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnUiState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Background heartbeat monitor that detects silent IPC disconnects.
 *
 * Runs a periodic check on [CoroutineScope] that calculates time since the last
 * ping/event contact from the OS VPN service. If that time exceeds
 * [VpnStateSynchronizationConfig.eventsHeartbeatTimeoutMs] **and** the UI state
 * hasn't changed long enough relative to the ping, the monitor transitions to
 * [com.lanlevio.basevpn.vpn.api.VpnUiState.ServiceUnavailable] with
 * [com.lanlevio.basevpn.vpn.api.UnavailableReason.Timeout].
 */
internal class VpnHeartbeatMonitor(
    private val scope: CoroutineScope,
    private val stateStore: VpnUiStateStore,
    private val isShutdown: AtomicBoolean,
    private val logger: VpnLogger,
    private val config: VpnStateSynchronizationConfig,
    private val contactTracker: IpcContactTracker,
) {
    /**
     * Reading time through the config's provider keeps nowMs on the same scale as other timestamps
     * taken from that provider.
     */
    private fun now(): Long = config.timeProvider()

    fun start() {
        scope.launch {
            // If shutdown is already flagged when the coroutine starts, no check ever runs.
            if (isShutdown.get()) return@launch
            // The first check waits one full interval, so a timeout is never declared at the
            // moment monitoring begins.
            delay(config.eventsHeartbeatCheckIntervalMs)
            // The loop ends only through the shutdown flag or cancellation of scope, where delay
            // is the suspension point that observes cancellation.
            while (true) {
                val nowMs = now()
                // nowMs is read once per tick outside the lambda. The same value feeds both the
                // timeout decision and the new state's timestamp.
                val transition =
                    stateStore.mutate { current ->
                        val decision = VpnStateSyncRules.evaluateHeartbeatTimeout(
                            currentState = current,
                            nowMs = nowMs,
                            lastContactMs = contactTracker.lastContactTimeMs(),
                            contactTimeoutMs = config.eventsHeartbeatTimeoutMs,
                            stateTimeoutMs = config.heartbeatStateChangeGracePeriodMs,
                        )
                        // The lambda returns null when the rules find no timeout and a new state
                        // otherwise. Only a non-null result of mutate is logged below.
                        if (!decision.shouldTransitionToUnavailable) {
                            null
                        } else {
                            logger.log(
                                VpnLogger.Level.WARNING,
                                config.tag,
                                "Heartbeat timeout: no IPC contact for ${decision.timeSinceLastContactMs}ms " +
                                    "(threshold: ${config.eventsHeartbeatTimeoutMs}ms), " +
                                    "state unchanged for ${decision.timeSinceStateChangeMs}ms, " +
                                    "current state: ${current::class.simpleName}",
                            )
                            // The new state is stamped with nowMs and keeps the last known status
                            // extracted from the state it replaces.
                            VpnUiState.ServiceUnavailable(
                                nowMs,
                                VpnUiStateRules.extractLastKnownStatus(current),
                                UnavailableReason.Timeout,
                                0,
                            )
                        }
                    }

                // Logs the previous and new state class names only when mutate reports a
                // transition.
                transition?.let {
                    val prevName = it.previous.javaClass.simpleName
                    val currentName = it.current.javaClass.simpleName
                    logger.log(VpnLogger.Level.INFO, config.tag, "State: $prevName → $currentName")
                }

                // Shutdown is rechecked after each tick, so a flag set during a check stops the
                // loop before the next wait. A flag set during the delay is noticed only after one
                // more check.
                if (isShutdown.get()) return@launch
                delay(config.eventsHeartbeatCheckIntervalMs)
            }
        }
    }
}
