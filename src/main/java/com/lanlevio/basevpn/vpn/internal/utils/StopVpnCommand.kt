package com.lanlevio.basevpn.vpn.internal.utils

/** Stops the VPN from outside the service (e.g. the notification's stop action). */
fun interface StopVpnCommand {
    /**
     * A fun interface, so a lambda can serve as the command.
     */
    fun stop()
}
