/*
 * Holds a connection state, its sinceMs timestamp and an optional session id.
 */
package com.lanlevio.basevpn.vpn.domain.model

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
data class ControllerState(
    val state: ConnectionState,
    val sinceMs: Long,
    val sessionId: String? = null,
)
