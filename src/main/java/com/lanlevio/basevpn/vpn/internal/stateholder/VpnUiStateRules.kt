/*
 * Maps IPC VPN states to UI states and decides whether an incoming UI state may replace the
 * current one. Versions and timestamps are read through the extract functions, where Checking and
 * ServiceUnavailable carry no version and count as 0. toConnectionState folds the six UI states
 * into four connection categories. shouldAcceptStateUpdate prefers versions when both sides have
 * one and otherwise falls back to timestamps and category changes. Each rejection is reported
 * through its callback.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.DisconnectReason
import com.lanlevio.basevpn.vpn.api.LastKnownStatus
import com.lanlevio.basevpn.vpn.api.VpnUiState
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason as DomainDisconnectReason

internal object VpnUiStateRules {
    /**
     * A result of 0 is what the acceptance rules treat as having no version.
     */
    fun extractVersion(state: VpnUiState): Long {
        return when (state) {
            is VpnUiState.Connecting -> state.version
            is VpnUiState.Connected -> state.version
            is VpnUiState.Disconnecting -> state.version
            is VpnUiState.Disconnected -> state.version
            is VpnUiState.Checking -> 0L
            is VpnUiState.ServiceUnavailable -> 0L
        }
    }

    fun extractTimestamp(state: VpnUiState): Long {
        return when (state) {
            is VpnUiState.Connecting -> state.timestamp
            is VpnUiState.Connected -> state.timestamp
            is VpnUiState.Disconnecting -> state.timestamp
            is VpnUiState.Disconnected -> state.timestamp
            is VpnUiState.Checking -> state.timestamp
            is VpnUiState.ServiceUnavailable -> state.timestamp
        }
    }

    /**
     * Connected and Disconnected give a fixed status; Checking and ServiceUnavailable pass on the
     * status they carry; Connecting and Disconnecting give null.
     */
    fun extractLastKnownStatus(state: VpnUiState): LastKnownStatus? {
        return when (state) {
            is VpnUiState.Connected -> LastKnownStatus.WAS_CONNECTED
            is VpnUiState.Disconnected -> LastKnownStatus.WAS_DISCONNECTED
            is VpnUiState.Checking -> state.lastKnownStatus
            is VpnUiState.ServiceUnavailable -> state.lastKnownStatus
            else -> null
        }
    }

    /**
     * Because Checking and ServiceUnavailable map to DISCONNECTED, a move between them and
     * Disconnected is not a category change in the comparisons here.
     */
    fun toConnectionState(state: VpnUiState): ConnectionState {
        return when (state) {
            is VpnUiState.Connecting -> ConnectionState.CONNECTING
            is VpnUiState.Connected -> ConnectionState.CONNECTED
            is VpnUiState.Disconnecting -> ConnectionState.DISCONNECTING
            is VpnUiState.Disconnected,
            is VpnUiState.Checking,
            is VpnUiState.ServiceUnavailable,
            -> ConnectionState.DISCONNECTED
        }
    }

    fun mapIpcState(
        ipcState: VpnState,
        onUnknownDisconnectReason: (String) -> Unit,
    ): VpnUiState {
        // sinceMs serves as the state timestamp and, for Connected, also as connectedSince.
        val timestamp = ipcState.sinceMs
        val version = ipcState.version
        return when (ipcState.state) {
            ConnectionState.CONNECTED -> {
                // A missing session id becomes the text unknown, so two Connected states without
                // ids count as the same session in the regression check.
                VpnUiState.Connected(
                    connectedSince = timestamp,
                    sessionId = ipcState.sessionId ?: "unknown",
                    timestamp = timestamp,
                    version = version,
                )
            }

            ConnectionState.CONNECTING -> {
                // attempt is set to 1 because the IPC state carries no attempt count.
                VpnUiState.Connecting(
                    timestamp = timestamp,
                    attempt = 1,
                    version = version,
                )
            }

            ConnectionState.DISCONNECTING -> {
                VpnUiState.Disconnecting(
                    timestamp = timestamp,
                    version = version,
                )
            }

            ConnectionState.DISCONNECTED -> {
                VpnUiState.Disconnected(
                    timestamp = timestamp,
                    reason = mapDisconnectReason(ipcState.disconnectReason, onUnknownDisconnectReason),
                    version = version,
                )
            }
        }
    }

    fun shouldAcceptStateUpdate(
        current: VpnUiState,
        newState: VpnUiState,
        toleranceMs: Long,
        onRejected: (String) -> Unit,
    ): Boolean {
        // Any update replaces Checking, whatever its version or age.
        if (current is VpnUiState.Checking) return true

        val currentVersion = extractVersion(current)
        val newVersion = extractVersion(newState)
        val currentTimestamp = extractTimestamp(current)
        val newTimestamp = extractTimestamp(newState)

        // Example: current Connected v=5, new Disconnected v=4 with a later timestamp is accepted
        // as a category change; new Connected v=4 with the same session is rejected.
        if (newVersion > 0 && currentVersion > 0) {
            if (newVersion > currentVersion) return true
            val shouldAccept = canAcceptDespiteVersionRegression(
                current = current,
                newState = newState,
                currentTimestamp = currentTimestamp,
                newTimestamp = newTimestamp,
            )
            if (!shouldAccept) {
                onRejected("v=$newVersion not newer than v=$currentVersion")
            }
            return shouldAccept
        }

        // A versioned state replaces an unversioned current state regardless of timestamps.
        if (newVersion > 0 && currentVersion == 0L) return true

        if (newVersion == 0L && currentVersion > 0L) {
            if (newState is VpnUiState.ServiceUnavailable) {
                // Example: with toleranceMs 2000 and current ts 10000, ServiceUnavailable at ts
                // 8000 is accepted and at ts 7999 is rejected.
                val accept = newTimestamp >= currentTimestamp - toleranceMs
                if (!accept) {
                    onRejected("ServiceUnavailable ts=$newTimestamp too old vs IPC ts=$currentTimestamp")
                }
                return accept
            }
            // Any other versionless state, such as Checking, must be no older and must change the
            // connection category.
            val acceptZero = canAcceptDespiteMissingVersion(
                current = current,
                newState = newState,
                currentTimestamp = currentTimestamp,
                newTimestamp = newTimestamp,
            )
            if (!acceptZero) {
                onRejected("v=0 cannot override v=$currentVersion (no state change / older ts)")
            }
            return acceptZero
        }

        // Neither state carries a version: fall back to timestamps.
        val accept = newTimestamp >= currentTimestamp
        if (!accept) onRejected("ts=$newTimestamp older than ts=$currentTimestamp")
        return accept
    }

    private fun mapDisconnectReason(
        ipcReason: String?,
        onUnknownDisconnectReason: (String) -> Unit,
    ): DisconnectReason {
        // A null lookup result covers both an absent reason and an unrecognised string; the branch
        // below tells them apart.
        val domain = DomainDisconnectReason.fromIpcStringOrNull(ipcReason)

        return when (domain) {
            DomainDisconnectReason.INITIAL -> DisconnectReason.Initial
            DomainDisconnectReason.USER_REQUESTED -> DisconnectReason.UserRequested
            DomainDisconnectReason.CONNECTION_FAILED -> DisconnectReason.ConnectionFailed
            DomainDisconnectReason.CONNECTION_LOST -> DisconnectReason.ConnectionLost
            DomainDisconnectReason.REVOKED -> DisconnectReason.Revoked
            DomainDisconnectReason.SYSTEM_SHUTDOWN -> DisconnectReason.SystemShutdown
            null -> {
                // Unrecognised text is reported through the callback and shown as ConnectionLost;
                // an absent reason means Initial.
                if (ipcReason != null) {
                    onUnknownDisconnectReason(ipcReason)
                    DisconnectReason.ConnectionLost
                } else {
                    DisconnectReason.Initial
                }
            }
        }
    }

    private fun canAcceptDespiteMissingVersion(
        current: VpnUiState,
        newState: VpnUiState,
        currentTimestamp: Long,
        newTimestamp: Long,
    ): Boolean {
        // Equal timestamps pass this check.
        if (newTimestamp < currentTimestamp) return false
        return toConnectionState(newState) != toConnectionState(current)
    }

    private fun canAcceptDespiteVersionRegression(
        current: VpnUiState,
        newState: VpnUiState,
        currentTimestamp: Long,
        newTimestamp: Long,
    ): Boolean {
        // An older timestamp rejects the regression outright; equal or newer goes on to the
        // category check.
        if (newTimestamp < currentTimestamp) return false
        if (toConnectionState(newState) != toConnectionState(current)) return true
        // Within one category only a change of session between two Connected states overrides the
        // regression; Connecting v=3 arriving after Connecting v=5 is rejected.
        if (current is VpnUiState.Connected && newState is VpnUiState.Connected) {
            return current.sessionId != newState.sessionId
        }
        return false
    }
}
