/*
 * Defines the connection-state record exchanged over IPC.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills in the declared defaults for any optional field missing from decoded
 * input, so only state and sinceMs are required.
 */
@Serializable
data class VpnState(
    val state: ConnectionState,
    val sinceMs: Long,
    val sessionId: String? = null,
    val version: Long = 0L,
    val alwaysOn: Boolean? = null,
    val lockdownEnabled: Boolean? = null,
    val startedBySystem: Boolean = false,
    val alwaysOnAllowed: Boolean = false,
    val startBlockedReason: String? = null,
    val disconnectReason: String? = null,
)
