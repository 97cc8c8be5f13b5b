/*
 * Repeats ControllerState's fields and adds a version number, a disconnect reason, and always-on,
 * lockdown and start-blocking fields. Every field has a default except state and sinceMs.
 */
package com.lanlevio.basevpn.vpn.domain.model

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
data class VpnStateSnapshot(
    val state: ConnectionState,
    val sinceMs: Long,
    val sessionId: String? = null,
    val version: Long = 0L,
    val disconnectReason: DisconnectReason? = null,
    val alwaysOn: Boolean? = null,
    val lockdownEnabled: Boolean? = null,
    val startedBySystem: Boolean = false,
    val alwaysOnAllowed: Boolean = false,
    val startBlockedReason: String? = null,
)
