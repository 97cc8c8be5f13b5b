package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * Timings of state synchronization (events, heartbeat, periodic RPC polling), in ms.
 */
internal data class VpnStateSynchronizationConfig(
    val tag: String,
    val timeProvider: () -> Long,
    val eventsHeartbeatCheckIntervalMs: Long,
    val eventsHeartbeatTimeoutMs: Long,
    val heartbeatStateChangeGracePeriodMs: Long,
    val eventsBufferCapacity: Int,
    val serviceUnavailableGracePeriodMs: Long,
    val stateSyncSkipIfEventsRecentMs: Long,
    val stateSyncInitialDelayMs: Long,
    val stateSyncIntervalMs: Long,
    val postCommandVerifyDelayMs: Long,
)
