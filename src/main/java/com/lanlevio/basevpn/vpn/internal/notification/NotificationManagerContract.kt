/*
 * Internal contract for the VPN service's foreground notification, with its own state enum and the
 * name of the notification channel.
 */
package com.lanlevio.basevpn.vpn.internal.notification

import android.app.Notification

const val VPN_NOTIFICATION_CHANNEL_NAME = "VPN status"

interface NotificationManagerContract {
    fun startNotification()
    fun stopNotification()
    fun updateNotification(notification: Notification)
    fun updateNotificationForState(state: State)

    enum class State { IDLE, CONNECTING, CONNECTED, DISCONNECTING }
}
