package com.lanlevio.basevpn.vpn.api

import android.app.Notification

/**
 * Foreground notification of the VPN service, supplied by the app.
 */
interface VpnNotificationManager {
    fun startNotification()
    fun stopNotification()
    fun updateNotification(notification: Notification)
    /**
     * The state names match NotificationManagerContract.State, which toPublicState maps one to
     * one.
     */
    fun updateNotificationForState(state: VpnNotificationState)
}
