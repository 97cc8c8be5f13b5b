/*
 * Lists disconnect reasons and parses them from IPC strings by constant name.
 */
package com.lanlevio.basevpn.vpn.domain.model

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
enum class DisconnectReason {
    INITIAL,
    USER_REQUESTED,
    CONNECTION_FAILED,
    CONNECTION_LOST,
    REVOKED,
    SYSTEM_SHUTDOWN,
    ;

    companion object {
        fun fromIpcStringOrNull(value: String?): DisconnectReason? {
            if (value == null) return null
            // Matching is exact and case-sensitive, so an unknown string gives null.
            return entries.firstOrNull { it.name == value }
        }
    }
}
