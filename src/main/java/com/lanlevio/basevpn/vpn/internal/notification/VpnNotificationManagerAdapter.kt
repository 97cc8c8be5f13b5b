/*
 * Adapts a public VpnNotificationManager to the internal NotificationManagerContract. It forwards
 * each call unchanged, except that the state is converted with toPublicState before it is passed
 * on.
 */
package com.lanlevio.basevpn.vpn.internal.notification

import android.app.Notification

import com.lanlevio.basevpn.vpn.api.VpnNotificationManager

class VpnNotificationManagerAdapter(
    private val delegate: VpnNotificationManager,
) : NotificationManagerContract {
    override fun startNotification() = delegate.startNotification()

    override fun stopNotification() = delegate.stopNotification()

    override fun updateNotification(notification: Notification) = delegate.updateNotification(notification)

    override fun updateNotificationForState(state: NotificationManagerContract.State) {
        delegate.updateNotificationForState(state.toPublicState())
    }
}
