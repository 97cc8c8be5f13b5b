package free.vpn.proxy.secure.feature.vpn.protocols

/**
 * Domain errors for VPN, auth, and networking.
 */
sealed class AppError(
    message: String,
    cause: Throwable? = null
) : RuntimeException(message, cause) {

    /** VPN-specific error with kind and code. */
    class Vpn(
        val kind: VpnErrorKind,
        val code: Int,
        cause: Throwable? = null
    ) : AppError(kind.message, cause)

    /** OAuth failure. */
    class OAuth(
        message: String,
        cause: Throwable? = null
    ) : AppError(message, cause)

    /** Login/auth failure. */
    class AuthFailed(
        message: String,
        cause: Throwable? = null
    ) : AppError(message, cause)

    /** User canceled authentication. */
    class AuthCanceled(
        cause: Throwable? = null
    ) : AppError("Authentication canceled", cause)

    /** No credentials available. */
    class AuthNoCredentials(
        cause: Throwable? = null
    ) : AppError("No credentials available", cause)

    /** Invalid email. */
    class InvalidEmail : AppError("Invalid email", null)

    /** Invalid or expired verification code. */
    class InvalidOrExpiredCode : AppError("Invalid or expired code", null)

    /** Verification code has invalid format. */
    class InvalidCodeFormat : AppError("Invalid code format", null)

    /** Unauthorized. */
    class Unauthorized : AppError("Unauthorized", null)

    /** Validation failed with a message. */
    class Validation(
        message: String
    ) : AppError(message, null)

    /** Network/transport error. */
    class Network(
        cause: Throwable? = null
    ) : AppError("Network error", cause)

    /** Unknown error. */
    class Unknown(
        cause: Throwable? = null
    ) : AppError("Unknown error", cause)
}
