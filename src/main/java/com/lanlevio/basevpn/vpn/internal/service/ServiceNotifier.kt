/*
 * Maps controller lifecycle events onto the notification manager. A start request creates the
 * notification, a stop request or a DISCONNECTING state shows the disconnecting state, and cleanup
 * removes it. Errors are only logged.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.domain.error.VpnFailure
import com.lanlevio.basevpn.vpn.domain.model.ConnectionState
import com.lanlevio.basevpn.vpn.domain.model.ControllerState
import com.lanlevio.basevpn.vpn.domain.port.NotifierPort
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract

internal class ServiceNotifier(
    private val notificationManager: NotificationManagerContract,
    private val logger: Logger,
) : NotifierPort {
    override fun onStartRequested() {
        notificationManager.startNotification()
    }

    /**
     * A stop request shows the same DISCONNECTING state that a DISCONNECTING state change would,
     * without waiting for that change.
     */
    override fun onStopRequested() {
        notificationManager.updateNotificationForState(
            NotificationManagerContract.State.DISCONNECTING
        )
    }

    override fun onCleanup() {
        notificationManager.stopNotification()
    }

    override fun onStateChanged(state: ControllerState) {
        when (state.state) {
            ConnectionState.CONNECTING ->
                notificationManager.updateNotificationForState(
                    NotificationManagerContract.State.CONNECTING
                )

            ConnectionState.CONNECTED ->
                notificationManager.updateNotificationForState(
                    NotificationManagerContract.State.CONNECTED
                )

            ConnectionState.DISCONNECTING ->
                notificationManager.updateNotificationForState(
                    NotificationManagerContract.State.DISCONNECTING
                )

            // DISCONNECTED leaves the notification unchanged. It is removed only through
            // onCleanup.
            ConnectionState.DISCONNECTED -> Unit
        }
    }

    override fun onError(error: VpnFailure) {
        // Only the cause is logged. When the cause is null, the message reads "null" and no
        // throwable is attached.
        logger.e("Notification error: ${error.cause?.message}", error.cause)
    }
}
