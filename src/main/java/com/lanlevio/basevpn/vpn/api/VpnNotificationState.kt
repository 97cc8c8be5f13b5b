package com.lanlevio.basevpn.vpn.api

/**
 * VPN state shown by the foreground notification.
 */
enum class VpnNotificationState {
    /**
     * Each NotificationManagerContract.State needs a counterpart here for toPublicState's
     * exhaustive when.
     */
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
}
