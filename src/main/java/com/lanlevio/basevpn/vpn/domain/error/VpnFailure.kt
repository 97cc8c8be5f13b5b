/*
 * Separates start failures from stop failures, and each one carries the underlying Throwable.
 */
package com.lanlevio.basevpn.vpn.domain.error

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
sealed class VpnFailure(open val cause: Throwable) {
    data class StartFailure(override val cause: Throwable) : VpnFailure(cause)
    data class StopFailure(override val cause: Throwable) : VpnFailure(cause)
}
