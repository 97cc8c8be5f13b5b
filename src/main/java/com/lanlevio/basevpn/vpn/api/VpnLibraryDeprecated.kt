/*
 * Adapts the app's logger, notification and app-filter lambdas to the library's internal contracts
 * and hands them to VpnLibraryInitializer. A returned notification is wrapped in
 * ForegroundNotificationManager, which uses one fixed ID to start, update and remove the service's
 * foreground notification.
 */
package com.lanlevio.basevpn.vpn.api

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.net.VpnService
import androidx.core.app.ServiceCompat
import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationsFilterAdapter
import com.lanlevio.basevpn.vpn.internal.facade.VpnLibraryInitializer
import com.lanlevio.basevpn.vpn.internal.logger.VpnLoggerInternalAdapter
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand

/**
 * Initialize the VPN library inside [Application.onCreate].
 *
 * @see VpnLibraryConfig
 */
@Deprecated("Deprecated API")
fun Application.initializeVpnLibrary(
    logger: () -> VpnLogger? = { null },
    notification: (Service, StopVpnCommand) -> Notification? = { _, _ -> null },
    applicationsFilterProvider: () -> VpnApplicationsFilter? = { null },
    vpnServiceClass: Class<out VpnService>? = null,
    onMainProcess: () -> Unit = { },
) {
    // The factory lambdas are passed on unevaluated, and a null from a caller lambda stays null
    // instead of becoming an adapter.
    VpnLibraryInitializer.init(
        this,
        vpnServiceClass,
        onMainProcess,
        { logger()?.let(::VpnLoggerInternalAdapter) },
        { service, stopCommand -> notification(service, stopCommand)?.let { ForegroundNotificationManager(service, it) } },
        { applicationsFilterProvider()?.let(::VpnApplicationsFilterAdapter) },
    )
}

/** Shows the app's own notification as the foreground notification of the service. */
private class ForegroundNotificationManager(
    private val service: Service,
    private val notification: Notification,
) : NotificationManagerContract {
    /**
     * Uses the same ID as updateNotification, so later updates replace this foreground
     * notification.
     */
    override fun startNotification() = service.startForeground(NOTIFICATION_ID, notification)

    /**
     * STOP_FOREGROUND_REMOVE also dismisses the notification when leaving the foreground state.
     */
    override fun stopNotification() = ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)

    override fun updateNotification(notification: Notification) =
        service.getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification)

    /**
     * Library state changes leave the app's notification as it is.
     */
    override fun updateNotificationForState(state: NotificationManagerContract.State) = Unit

    private companion object {
        /**
         * Start and update must share this ID.
         */
        const val NOTIFICATION_ID = 1
    }
}
