package com.lanlevio.basevpn.vpn.api

/**
 * Wraps transport error DTO as throwable Kotlin exception.
 */
class VpnClientException(
    val error: VpnError,
    cause: Throwable? = null,
) : Exception("VPN error ${error.code}: ${error.message}", cause)
