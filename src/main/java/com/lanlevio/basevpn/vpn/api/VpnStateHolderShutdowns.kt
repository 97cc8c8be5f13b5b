package com.lanlevio.basevpn.vpn.api

/**
 * Shutdown helper for [VpnStateHolder] implementations.
 */
internal object VpnStateHolderShutdowns {
    /**
     * Shuts down the holder when it implements [VpnStateHolderShutdown].
     */
    @JvmStatic
    fun shutdown(holder: VpnStateHolder) {
        (holder as? VpnStateHolderShutdown)?.shutdown()
    }
}
