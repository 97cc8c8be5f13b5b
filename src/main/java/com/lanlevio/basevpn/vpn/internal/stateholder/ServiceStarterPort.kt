package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * Starts and stops the VPN service.
 */
internal interface ServiceStarterPort {
    /**
     * start suspends and reports success; stop returns no result.
     */
    suspend fun start(): Boolean
    fun stop()
}
