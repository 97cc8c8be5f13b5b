/*
 * Pure decision rules for state synchronization, with no state of their own. One rule decides
 * whether an active connection state has gone stale enough to report the service as unavailable.
 * The other decides whether a state from the server should replace the local one. Versions,
 * timestamps and connection categories are all read through VpnUiStateRules.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnUiState

internal object VpnStateSyncRules {
    data class HeartbeatTimeoutDecision(
        val shouldTransitionToUnavailable: Boolean,
        val timeSinceLastContactMs: Long,
        val timeSinceStateChangeMs: Long,
    )

    fun evaluateHeartbeatTimeout(
        currentState: VpnUiState,
        nowMs: Long,
        lastContactMs: Long,
        contactTimeoutMs: Long,
        stateTimeoutMs: Long,
    ): HeartbeatTimeoutDecision {
        /**
         * Only Connecting and Connected are checked; any other state gives a no-transition
         * decision with both elapsed times reported as zero.
         */
        val inScope = currentState is VpnUiState.Connected || currentState is VpnUiState.Connecting
        if (!inScope) {
            return HeartbeatTimeoutDecision(
                shouldTransitionToUnavailable = false,
                timeSinceLastContactMs = 0L,
                timeSinceStateChangeMs = 0L,
            )
        }

        val timeSinceLastContact = nowMs - lastContactMs
        val timeSinceStateChange = nowMs - VpnUiStateRules.extractTimestamp(currentState)
        /**
         * Both limits must be strictly exceeded: with contactTimeoutMs 5000 and stateTimeoutMs
         * 10000, 6000 ms without contact on a state only 8000 ms old does not transition.
         */
        val shouldTransition = timeSinceLastContact > contactTimeoutMs && timeSinceStateChange > stateTimeoutMs

        return HeartbeatTimeoutDecision(
            shouldTransitionToUnavailable = shouldTransition,
            timeSinceLastContactMs = timeSinceLastContact,
            timeSinceStateChangeMs = timeSinceStateChange,
        )
    }

    /**
     * The server state wins when its connection category differs or its version is strictly
     * higher; Checking and ServiceUnavailable both count as DISCONNECTED with version 0.
     */
    fun shouldApplyServerState(localState: VpnUiState, serverState: VpnUiState): Boolean {
        return VpnUiStateRules.toConnectionState(localState) != VpnUiStateRules.toConnectionState(serverState) ||
            VpnUiStateRules.extractVersion(serverState) > VpnUiStateRules.extractVersion(localState)
    }
}
