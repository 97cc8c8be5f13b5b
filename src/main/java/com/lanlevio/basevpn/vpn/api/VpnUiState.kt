package com.lanlevio.basevpn.vpn.api

/**
 * UI-facing VPN status.
 */
sealed interface VpnUiState {

    /**
     * Connection is being established.
     *
     * @property timestamp Snapshot timestamp.
     * @property attempt Connection attempt number (defaults to 1).
     * @property version State version token.
     */
    data class Connecting(
        val timestamp: Long,
        val attempt: Int = 1,
        val version: Long = 0
    ) : VpnUiState

    /**
     * VPN is fully connected.
     *
     * @property timestamp Snapshot timestamp.
     * @property sessionId Active VPN session identifier.
     * @property connectedSince Session start timestamp.
     * @property version State version token.
     */
    data class Connected(
        val timestamp: Long,
        val sessionId: String,
        val connectedSince: Long,
        val version: Long = 0
    ) : VpnUiState

    /**
     * VPN is disconnecting.
     *
     * @property timestamp Snapshot timestamp.
     * @property version State version token.
     */
    data class Disconnecting(
        val timestamp: Long,
        val version: Long = 0
    ) : VpnUiState

    /**
     * VPN is disconnected.
     *
     * @property timestamp Snapshot timestamp.
     * @property reason Disconnect reason.
     * @property version State version token.
     */
    data class Disconnected(
        val timestamp: Long,
        val reason: DisconnectReason,
        val version: Long = 0
    ) : VpnUiState

    /**
     * VPN service is unavailable.
     *
     * @property timestamp Snapshot timestamp.
     * @property lastKnownStatus Last known status, if any.
     * @property reason Unavailability cause.
     * @property retryAttempt Retry attempt count associated with this state.
     */
    data class ServiceUnavailable(
        val timestamp: Long,
        val lastKnownStatus: LastKnownStatus?,
        val reason: UnavailableReason,
        val retryAttempt: Int = 0
    ) : VpnUiState

    /**
     * VPN status is being checked.
     *
     * @property timestamp Snapshot timestamp.
     * @property lastKnownStatus Last known status, if any.
     */
    data class Checking(
        val timestamp: Long,
        val lastKnownStatus: LastKnownStatus?
    ) : VpnUiState
}
