package com.lanlevio.basevpn.vpn.api

/**
 * Stops the VPN from the notification.
 */
interface VpnStopCommand {
    /**
     * This is not a fun interface, unlike StopVpnCommand, so a lambda cannot implement it
     * directly.
     */
    fun stop()
}
