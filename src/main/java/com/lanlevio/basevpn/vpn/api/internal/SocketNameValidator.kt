/*
 * Checks a socket name before it is used, throwing IllegalArgumentException labelled with
 * fieldName at the first rule that fails.
 */
package com.lanlevio.basevpn.vpn.api.internal

internal object SocketNameValidator {
    private const val MAX_SOCKET_NAME_LENGTH = 64
    private val validSocketNameRegex = Regex("^[A-Za-z0-9][A-Za-z0-9._-]*$")

    @Suppress("ThrowsCount")
    fun requireValid(socketName: String, fieldName: String) {
        require(socketName.isNotBlank()) { "$fieldName must not be blank" }
        require(socketName.length <= MAX_SOCKET_NAME_LENGTH) {
            "$fieldName is too long (${socketName.length}), max is $MAX_SOCKET_NAME_LENGTH"
        }
        // The regex below would also reject these characters, but these earlier checks give more
        // specific messages.
        require(!socketName.contains('/') && !socketName.contains('\\')) {
            "$fieldName must not contain path separators"
        }
        require(!socketName.contains('\u0000')) {
            "$fieldName must not contain NUL character"
        }
        // The first character must be a letter or digit, so "a.b-c" passes while ".x" and "-x"
        // fail.
        require(validSocketNameRegex.matches(socketName)) {
            "$fieldName contains unsupported characters. Allowed: letters, digits, '.', '_', '-'"
        }
    }
}
