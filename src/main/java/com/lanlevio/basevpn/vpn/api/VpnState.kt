/*
 * Immutable value holding one of five statuses, a millisecond timestamp, and optional session,
 * version, always-on, lockdown and start-block details.
 */
package com.lanlevio.basevpn.vpn.api

/**
 * VPN state snapshot.
 */
data class VpnState(
    val status: Status,
    val sinceMs: Long,
    val sessionId: String? = null,
    val version: Long = 0L,
    val alwaysOn: Boolean? = null,
    val lockdownEnabled: Boolean? = null,
    val startedBySystem: Boolean = false,
    val alwaysOnAllowed: Boolean = false,
    val startBlockedReason: String? = null
) {
    enum class Status {
        CONNECTED, CONNECTING, CONNECTING_IPC, DISCONNECTING, DISCONNECTED
    }
}
