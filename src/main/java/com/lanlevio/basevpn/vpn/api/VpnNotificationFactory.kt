package com.lanlevio.basevpn.vpn.api

import android.app.Service

/**
 * Creates the notification manager of each VPN service; null keeps the default one.
 */
fun interface VpnNotificationFactory {
    /**
     * Called once per service instance; stopCommand lets the notification stop the VPN.
     */
    fun create(service: Service, stopCommand: VpnStopCommand): VpnNotificationManager?
}
