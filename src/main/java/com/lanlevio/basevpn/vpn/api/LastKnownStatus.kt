package com.lanlevio.basevpn.vpn.api

/**
 * Last stable status seen before the current one could be checked.
 */
enum class LastKnownStatus {
    /**
     * Holds only stable outcomes; no connecting or disconnecting value exists here.
     */
    WAS_CONNECTED,
    WAS_DISCONNECTED,
}
