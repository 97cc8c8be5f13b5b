package com.lanlevio.basevpn.vpn.api

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.util.Log

/**
 * Allows app to warm VPN provider service
 */
object VpnServiceWarmup {
    const val ACTION_WARMUP = "ACTION_WARMUP"

    /**
     * Starts the VPN service with [ACTION_WARMUP].
     * Returns false and does nothing if VPN permission is missing.
     */
    @JvmStatic
    fun start(context: Context, serviceClass: Class<out VpnService>): Boolean {
        // Service warmup does not trigger a permission dialog.
        if (VpnService.prepare(context) != null) {
            // The permission check comes before building the intent, so a missing permission never
            // starts the service.
            Log.d("VPNApplication", "VPN permission missing")
            return false
        }
        val intent = Intent(context, serviceClass)
            .setAction(ACTION_WARMUP)
            .setPackage(context.packageName)
            .putExtra("com.lanlevio.basevpn.vpn.extra.STARTED_BY_APP", true)
        // From Android O the service must call startForeground soon after this, or the system
        // stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        return true
    }

    @JvmStatic
    fun start(context: Context, descriptor: VpnProtocolDescriptor): Boolean {
        // Resolves the class by name first; any failure from loadServiceClass propagates to the
        // caller rather than returning false.
        return start(context, VpnLibraryConfig.loadServiceClass(descriptor.serviceClassName))
    }

    @JvmStatic
    fun start(context: Context, serviceClassName: String): Boolean {
        return start(context, VpnLibraryConfig.loadServiceClass(serviceClassName))
    }
}
