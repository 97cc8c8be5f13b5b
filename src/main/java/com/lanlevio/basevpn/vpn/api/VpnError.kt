/*
 * Lists a closed set of error kinds, each carrying a numeric code and a message with per-kind
 * defaults; because the interface is sealed, a `when` over it can cover every kind.
 */
package com.lanlevio.basevpn.vpn.api

/**
 * Public error DTO wrapper.
 */
sealed interface VpnError {
    /**
     * Both fields can be overridden at construction, so two kinds may share a code; match on the
     * type, not the code.
     */
    val code: Int
    val message: String

    data class ProtocolViolation(
        override val code: Int = 400,
        override val message: String = "Protocol violation",
    ) : VpnError

    data class AuthFailed(
        override val code: Int = 401,
        override val message: String = "Unauthorized",
    ) : VpnError

    data class InvalidState(
        override val code: Int = 409,
        override val message: String = "Invalid state",
    ) : VpnError

    data class Timeout(
        override val code: Int = 408,
        override val message: String = "Request timeout",
    ) : VpnError

    data class Internal(
        override val code: Int = 500,
        override val message: String = "Internal error",
    ) : VpnError

    data class Generic(
        override val code: Int = 100,
        override val message: String = "Transport error",
    ) : VpnError
}
