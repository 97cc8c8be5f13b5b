/*
 * Shows the VPN service's foreground notification on a single channel and changes its text as the
 * connection state changes. startNotification puts the service in the foreground under a fixed id,
 * and updateNotification and updateNotificationForState post under that same id, so the system
 * replaces the shown notification instead of adding a second one. Each of these three posting
 * paths first makes sure the channel exists, and buildNotification targets that channel's id.
 * stopNotification ends foreground mode and removes the notification.
 */
package com.lanlevio.basevpn.vpn.internal.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract.State

internal class DefaultNotificationManager(
    private val service: Service,
    private val systemNotificationManager: NotificationManager,
    private val logger: Logger,
) : NotificationManagerContract {
    /**
     * Shared by startForeground and notify, so every update replaces the foreground notification
     * rather than posting another.
     */
    private val notificationId = 1

    /**
     * Volatile so that the unlocked fast check in ensureChannelExists sees a true written by
     * another thread once that thread leaves the lock.
     */
    @Volatile
    private var channelCreated = false

    override fun startNotification() {
        // On Android O and later a foreground notification needs its channel to exist, so the
        // channel is created before startForeground.
        ensureChannelExists()
        val initialNotification = buildNotification("VPN Service Running")
        service.startForeground(notificationId, initialNotification)
        logger.d("Notification started")
    }

    override fun stopNotification() {
        // STOP_FOREGROUND_REMOVE removes the notification along with the foreground status, but
        // the service itself keeps running.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        logger.d("Notification stopped")
    }

    override fun updateNotification(notification: Notification) {
        ensureChannelExists()
        systemNotificationManager.notify(notificationId, notification)
        logger.d("Notification updated")
    }

    override fun updateNotificationForState(state: State) {
        ensureChannelExists()
        logger.d("Notification updated with state: $state")
        // The when is an expression over an enum, so it must cover every State, and a new state
        // will not compile until it is given a text here.
        val statusText =
            when (state) {
                State.IDLE -> "Ready for start"
                State.CONNECTING -> "Connecting..."
                State.CONNECTED -> "Connected"
                State.DISCONNECTING -> "Disconnecting"
            }
        val notification = buildNotification(statusText)
        systemNotificationManager.notify(notificationId, notification)
    }

    private fun ensureChannelExists() {
        // Channels exist only from Android O, so older versions return at once. Once the channel
        // is made, this unlocked check lets later calls skip the lock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channelCreated) return

        synchronized(this) {
            // Checked again inside the lock so that two threads that both passed the first check
            // create the channel only once.
            if (channelCreated) return
            // This channel id must equal the one buildNotification passes to the builder, or
            // notifications would target a channel that was never created.
            val channel =
                NotificationChannel(
                    "vpn_notification_channel",
                    VPN_NOTIFICATION_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_MIN,
                ).apply {
                    description = "Always-on VPN status indicator"
                    setShowBadge(false)
                    enableVibration(false)
                    enableLights(false)
                    vibrationPattern = longArrayOf()
                    setSound(null, null)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                    importance = NotificationManager.IMPORTANCE_MIN
                }
            systemNotificationManager.createNotificationChannel(channel)
            channelCreated = true
        }
    }

    private fun buildNotification(text: String): Notification {
        val builder =
            NotificationCompat
                .Builder(service, "vpn_notification_channel")
                .setContentTitle("VPN Service")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setAutoCancel(false)

        // Below O there is no channel, so priority, vibration and sound are set on each
        // notification instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            @Suppress("DEPRECATION")
            builder
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setVibrate(longArrayOf())
                .setSound(null)
        }
        return builder.build()
    }
}
