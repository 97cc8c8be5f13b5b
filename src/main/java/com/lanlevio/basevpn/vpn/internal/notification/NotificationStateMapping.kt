/*
 * Maps each internal notification state to the public VpnNotificationState of the same name. The
 * when is exhaustive, so a new internal state will not compile until it is mapped here.
 */
package com.lanlevio.basevpn.vpn.internal.notification

import com.lanlevio.basevpn.vpn.api.VpnNotificationState

fun NotificationManagerContract.State.toPublicState(): VpnNotificationState = when (this) {
    NotificationManagerContract.State.IDLE -> VpnNotificationState.IDLE
    NotificationManagerContract.State.CONNECTING -> VpnNotificationState.CONNECTING
    NotificationManagerContract.State.CONNECTED -> VpnNotificationState.CONNECTED
    NotificationManagerContract.State.DISCONNECTING -> VpnNotificationState.DISCONNECTING
}
