package com.lanlevio.basevpn.vpn.api

/**
 * Does nothing when the holder does not implement VpnStateHolderShutdown.
 */
fun VpnStateHolder.shutdown() {
    (this as? VpnStateHolderShutdown)?.shutdown()
}

/**
 * A [VpnStateHolder] that can release its resources.
 */
interface VpnStateHolderShutdown {
    fun shutdown()
}
