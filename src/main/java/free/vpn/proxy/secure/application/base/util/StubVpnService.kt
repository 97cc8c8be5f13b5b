/*
 * Started service that briefly establishes a VPN interface routing all IPv4 traffic, closes it at
 * once and stops itself, with a minimal foreground notification shown meanwhile. onStartCommand
 * does all the work in one pass. onDestroy closes any leftover interface and removes the
 * notification.
 */
package free.vpn.proxy.secure.application.base.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class StubVpnService : VpnService() {
    companion object {
        const val CHANNEL_ID = "OtherVPNDisabler"
        private const val NOTIFY_ID = 1111
        private const val PREFIX_LENGTH = 32
    }

    private var vpnInterface: ParcelFileDescriptor? = null

    private fun ensureNotificationChannel() {
        // Channels exist only from API 26, and this one is created only when absent, so it is not
        // redefined on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val ch =
                    NotificationChannel(CHANNEL_ID, "OtherVPNDisabler", NotificationManager.IMPORTANCE_MIN).apply {
                        setShowBadge(false)
                    }
                mgr.createNotificationChannel(ch)
            }
        }
    }

    override fun onDestroy() {
        vpnInterface?.close()
        vpnInterface = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureNotificationChannel()

        val notif = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_secure)
            .setContentTitle("VPN")
            .setContentText("Disabling VPN…")
            .build()
        // Posted before the interface is established, so the service is already in the foreground
        // while it works.
        startForeground(NOTIFY_ID, notif)


        // The finally block makes sure stopSelf runs even if establish throws. establish returns
        // null when the app is not prepared, and the safe-call close tolerates that.
        try {
            vpnInterface = Builder()
                .setSession("Stub VPN")
                .addAddress("10.0.0.2", PREFIX_LENGTH)
                .addRoute("0.0.0.0", 0)
                .establish()
            vpnInterface?.close()
        } finally {
            stopSelf()
        }

        return START_NOT_STICKY
    }
}
