/*
 * Builds and posts the single ongoing notification of a VPN Service under one fixed ID, so each
 * post replaces the one before it. startNotification puts the service in the foreground with empty
 * text. updateNotificationForState swaps the text for each connection state. For CONNECTED it
 * instead starts a coroutine that sends later notifications back through updateNotification.
 * stopNotification removes the notification and then stops the process timer.
 */
package free.vpn.proxy.secure.application.base.dependencies.process.ui

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.os.Build
import androidx.annotation.Keep
import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.lanlevio.basevpn.vpn.api.VpnNotificationManager
import com.lanlevio.basevpn.vpn.api.VpnNotificationState
import free.vpn.proxy.secure.application.base.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import concurrency.AppDispatchers
import timer.VpnProcessTimer
import vipstate.VipStateFileHolder
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import xo.c

@Keep
@StabilityInferred(parameters = 0)
class VpnNotificationManagerContract(
    private val service: Service,
    private val notificationManager: NotificationManagerCompat,
    private val vpnProcessTimer: VpnProcessTimer,
    private val vipStateFileHolder: VipStateFileHolder,
    private val parentCoroutineScope: CoroutineScope,
    private val dispatchers: AppDispatchers,
) : VpnNotificationManager {

    companion object {
        private const val TAG = "VpnNotification"
        /**
         * Both startForeground and notify use this ID, so state and countdown updates overwrite
         * the foreground notification instead of stacking new ones.
         */
        private const val NOTIFICATION_ID = 99999123
        const val FREE_VPN_PROXY_CHANNEL_NAME = "FREE_VPN_PROXY_CHANNEL_NAME"
        const val XRAY_VPN_CHANNEL_ID = "XRAY_VPN_CHANNEL_ID"
    }

    /**
     * Adding EmptyCoroutineContext leaves the context unchanged, so jobs launched here share
     * parentCoroutineScope's Job and are cancelled with it.
     */
    private val scope = parentCoroutineScope + EmptyCoroutineContext

    /**
     * Holds the loop started on CONNECTED, so a later CONNECTED can cancel it before starting
     * another.
     */
    private var checkVipStatusJob: Job? = null

    fun createNotification(notificationMsg: String) = createNotificationInternal(notificationMsg)

    private fun createNotificationInternal(message: String): Notification {
        val packageName: String = service.applicationContext.packageName
        // This becomes the tap target, so opening the notification brings up the app's launcher
        // activity.
        val launcherIntent = service.packageManager.getLaunchIntentForPackage(packageName)

        // A fixed timestamp of 0 and the silent, alert-once flags keep frequent countdown reposts
        // quiet. VISIBILITY_SECRET hides the notification on the lock screen.
        val builder = NotificationCompat.Builder(service, XRAY_VPN_CHANNEL_ID)
            .setWhen(0)
            .setContentTitle("VPN Service")
            .setContentText(message)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    service.resources,
                    R.drawable.ic_logo_app_transparent
                )
            )
            .setSmallIcon(R.drawable.ic_logo_app_transparent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setAutoCancel(false)
            .setContentIntent(
                PendingIntent.getActivity(
                    service,
                    0,
                    launcherIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

        // Before API 26 there are no channels, so minimum priority and empty sound and vibration
        // are set on the notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(NotificationCompat.PRIORITY_MIN)
                .setVibrate(longArrayOf())
                .setSound(null)
        }

        return builder.build()
    }

    private fun initializeTimer() {
        // Cancelling first stops repeated CONNECTED states from running several loops that post
        // over each other.
        checkVipStatusJob?.cancel()

        checkVipStatusJob = scope.launch {
            vipStatusLoop(isVip(), ::updateNotification)
        }
    }


    suspend fun isVip() = true

    @SuppressLint("DefaultLocale")
    private fun millisToFormattedTime(millis: Long): Pair<Long, Long> {
        val duration = millis.milliseconds

        val hours = duration.inWholeHours
        val minutes = (duration.inWholeMilliseconds - hours.hours.inWholeMilliseconds).milliseconds.inWholeMinutes

        return Pair(hours, minutes)
    }

    /**
     * The trailing let discards the Job and returns Unit. This loop is therefore not held in
     * checkVipStatusJob, and initializeTimer does not cancel it.
     */
    fun subscribeToTimeToDisconnectTimer() = scope.launch {
        vipStatusLoop(isVip(), ::updateNotificationTime)
    }.let { }

    /**
     * Puts the hours-and-minutes string inside the outer disconnect label, then reposts it under
     * the fixed ID. For 5,400,000 ms the inner string receives 1 and 30.
     */
    fun updateNotificationTime(timeLeftOnSub: Long) {
        val formattedTime = millisToFormattedTime(timeLeftOnSub)
        val formattedTimeString = service.getString(
            R.string.lbl_start_time_to_disconnect,
            service.getString(
                R.string.lbl_time_to_disconnect,
                formattedTime.first,
                formattedTime.second
            )
        )

        val notification = createNotification(formattedTimeString)

        updateNotification(notification)
    }

    override fun startNotification() {
        c.b(TAG).a("VpnNotification: start notification")
        // Starts with empty text, which later state or countdown posts replace under the same ID.
        ServiceCompat.startForeground(
            service,
            NOTIFICATION_ID,
            createNotification(""),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED
        )
    }


    override fun stopNotification() {
        c.b(TAG).a("VpnNotification: stop notification")
        // STOP_FOREGROUND_REMOVE also dismisses the notification before the process timer is
        // stopped.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
        vpnProcessTimer.stop()
    }

    override fun updateNotification(notification: Notification) {
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    override fun updateNotificationForState(state: VpnNotificationState) {
        c.b(TAG).a("VpnNotification: update notification with state -> %s", state)
        val message = when (state) {
            VpnNotificationState.CONNECTED -> {
                // No text is posted for CONNECTED; the launched loop supplies the next
                // notification through updateNotification.
                initializeTimer()
                null
            }

            VpnNotificationState.CONNECTING -> service.getString(R.string.lbl_conntect_to_server)
            VpnNotificationState.DISCONNECTING -> service.getString(
                R.string.connection_state_disconnecting
            )

            VpnNotificationState.IDLE -> service.getString(R.string.connection_state_ready_for_work)
        }
        // The message is null only for CONNECTED, which skips the immediate repost.
        message?.let {
            updateNotification(createNotification(it))
        }
    }
}
