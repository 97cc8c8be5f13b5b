/*
 * Reports whether notification posting and VPN consent are granted; isLibraryPermissionsGranted
 * returns true only when both checks pass.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build

import androidx.core.content.ContextCompat

internal object PermissionsChecker {
    fun isLibraryPermissionsGranted(context: Context): Boolean {
        return isNotificationPermissionGranted(context) && isVpnPermissionGranted(context)
    }

    fun isNotificationPermissionGranted(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier versions
        // count it as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    fun isVpnPermissionGranted(context: Context): Boolean {
        // VpnService.prepare returns null once the user has approved this app as the VPN; a
        // non-null Intent means approval is still needed.
        return VpnService.prepare(context) == null
    }
}
