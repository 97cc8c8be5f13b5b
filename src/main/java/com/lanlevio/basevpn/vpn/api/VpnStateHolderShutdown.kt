package com.lanlevio.basevpn.vpn.api

/**
 * Does nothing when the holder does not implement VpnStateHolderShutdown.
 */
fun VpnStateHolder.shutdown() {
    (this as? VpnStateHolderShutdown)?.shutdown()
}
