package com.lanlevio.basevpn.vpn.api

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build

/**
 * Helpers for checking VPN-prerequisite permissions.
 *
 * The library checks for:
 * 1. Android VPN permission via [android.net.VpnService.prepare]
 * 2. Notification permission (Android 13+): POST_NOTIFICATIONS
 */
object VpnPermissions {

    /**
     * Returns true if the basic VPN prerequisites are granted:
     * - VPN permission (via [android.net.VpnService.prepare])
     * - Notification permission (Android 13+)
     */
    @JvmStatic
    fun isLibraryPermissionsGranted(context: Context): Boolean =
        isNotificationPermissionGranted(context) && isVpnPermissionGranted(context)

    /**
     * Returns true if the app has notification permission (Android 13+, API 33).
     * Always returns true on older API levels.
     */
    @JvmStatic
    fun isNotificationPermissionGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This checks only the current grant state. It does not request the permission, so a
            // false result needs a runtime request from an Activity.
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            // Before API 33, notification posting has no runtime permission, so there is nothing
            // to check.
            true
        }

    /**
     * Returns true if VPN permission has been granted via [android.net.VpnService.prepare].
     * Returns false if the user has not yet granted VPN access.
     */
    @JvmStatic
    fun isVpnPermissionGranted(context: Context): Boolean =
        VpnService.prepare(context) == null
}
