/*
 * Maps failure kinds to numeric codes and default messages, then converts a kind into the
 * serializable RpcError payload.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

sealed class RpcErrorType(open val code: Int, open val message: String) {

    data class ProtocolViolation(override val message: String) :
        RpcErrorType(code = 400, message = message)

    data class AuthFailed(override val message: String = "Unauthorized") :
        RpcErrorType(code = 401, message = message)

    data class Timeout(override val message: String = "Request timeout") :
        RpcErrorType(code = 408, message = message)

    data class InvalidState(override val message: String) :
        RpcErrorType(code = 409, message = message)

    data class Internal(override val message: String) :
        RpcErrorType(code = 500, message = message)

    /**
     * This is the only case whose code the caller chooses; it defaults to 100.
     */
    data class Generic(override val code: Int = 100, override val message: String = "Transport error") :
        RpcErrorType(code = code, message = message)
}

/**
 * Copies the code and message into a new payload.
 */
fun RpcErrorType.toRpcError(): RpcError = RpcError(code, message)

/**
 * Null, empty or whitespace-only text yields the default; for example, "  ".orFallback("x")
 * returns "x".
 */
fun String?.orFallback(default: String): String = this?.takeIf { it.isNotBlank() } ?: default
