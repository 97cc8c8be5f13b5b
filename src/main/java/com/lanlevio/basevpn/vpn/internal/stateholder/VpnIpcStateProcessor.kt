/*
 * Feeds VPN states into the shared VpnUiStateStore and logs what happens to them. onIpcState maps
 * an IPC VpnState to a VpnUiState, logging any unmapped disconnect reason as an error, then passes
 * it to applyState with the source "events". applyState lets the store decide through
 * VpnUiStateRules.shouldAcceptStateUpdate, using the configured grace period as tolerance.
 * Rejected candidates are logged at DEBUG with their source, and accepted transitions at INFO.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnUiState
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState

internal class VpnIpcStateProcessor(
    private val stateStore: VpnUiStateStore,
    private val logger: VpnLogger,
    private val config: VpnStateSynchronizationConfig,
) {

    fun applyState(
        newState: VpnUiState,
        source: String,
    ): VpnUiStateStore.Transition? {
        // The predicate gets the store's current state and the candidate; the source string is
        // used only in the rejection log.
        val transition = stateStore.update(newState) { current, candidate ->
            shouldAcceptState(source, current, candidate)
        }
        // A null transition skips all logging and is returned as is.
        transition?.let {
            logger.log(
                VpnLogger.Level.INFO,
                config.tag,
                "State: ${it.previous::class.java.simpleName} → ${it.current::class.java.simpleName}",
            )
            // Runs after the INFO line, so the cache note always follows the transition message.
            logStableCacheWriteIfNeeded(it.current)
        }
        return transition
    }

    fun onIpcState(ipcState: VpnState): VpnUiStateStore.Transition? {
        val domain = VpnUiStateRules.mapIpcState(ipcState, ::logUnknownDisconnectReason)
        return applyState(domain, "events")
    }

    private fun shouldAcceptState(
        source: String,
        current: VpnUiState,
        candidate: VpnUiState,
    ): Boolean = VpnUiStateRules.shouldAcceptStateUpdate(
        current = current,
        newState = candidate,
        toleranceMs = config.serviceUnavailableGracePeriodMs,
        onRejected = { reason ->
            logRejectedUpdate(source, candidate, current, reason)
        },
    )

    private fun logRejectedUpdate(
        source: String,
        candidate: VpnUiState,
        current: VpnUiState,
        reason: String,
    ) {
        logger.log(
            VpnLogger.Level.DEBUG,
            config.tag,
            "Rejected update from $source: ${candidate::class.java.simpleName} ($reason) over ${current::class.java.simpleName}",
        )
    }

    private fun logUnknownDisconnectReason(reason: String) {
        logger.log(
            VpnLogger.Level.ERROR,
            config.tag,
            "Unknown disconnect reason from IPC: '$reason'. " +
                "This may indicate SDK version mismatch between main and VPN processes. " +
                "Mapping to ConnectionLost for user visibility.",
        )
    }

    private fun logStableCacheWriteIfNeeded(state: VpnUiState) {
        // Only Connected and Disconnected get the VERBOSE note; every other state adds nothing.
        when (state) {
            is VpnUiState.Connected,
            is VpnUiState.Disconnected,
            -> logger.log(VpnLogger.Level.VERBOSE, config.tag, "Stable state cached")
            else -> Unit
        }
    }
}
