package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * Tells whether the RPC socket of the VPN service is there.
 */
internal fun interface RpcSocketProbe {
    fun exists(): Boolean
}
