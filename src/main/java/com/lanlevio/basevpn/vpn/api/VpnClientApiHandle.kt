package com.lanlevio.basevpn.vpn.api

/**
 * A [VpnClientApi] that owns its scope; [close] cancels it.
 */
interface VpnClientApiHandle : AutoCloseable {
    /**
     * After close, this api runs against a cancelled scope.
     */
    val api: VpnClientApi
    override fun close()
}
