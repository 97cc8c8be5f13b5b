/*
 * Builds and holds the notification helper for a VPN lifecycle service. initNotification loads a
 * helper class by name through reflection, reports any failure to the caller, and falls back to
 * DefaultVpnServiceNotification. start and stop forward to whichever helper is held. clear drops
 * the helper and runs the onClear callback, after which start and stop do nothing until
 * initNotification runs again.
 */
package com.lanlevio.basevpn.notification

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lanlevio.basevpn.lifecycle.VpnLifecycleService
import com.lanlevio.notification.DefaultVpnServiceNotification
import com.lanlevio.notification.VpnServiceNotification
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class VpnNotificationImpl(
    private val service: VpnLifecycleService,
    private val onClear: () -> Unit
) : VpnNotification {

    /**
     * Null until initNotification runs, and again after clear; start and stop skip the call while
     * it is null.
     */
    private var notificationHelper: VpnServiceNotification? = null

    // Refreshes the notification once a minute while the service is at least started.
    private fun runCustomNotificationUpdater(
        notificationHelper: VpnServiceNotification
    ) {
        service.lifecycleScope.launch(Dispatchers.IO) {
            service.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    notificationHelper.updateNotification(
                        notificationHelper.createNotification("")
                    )
                    delay(1.minutes)
                }
            }
        }
    }

    override fun clear() {
        // Cleared before onClear runs, so a start or stop reached from the callback does nothing.
        notificationHelper = null
        onClear.invoke()
    }

    override fun initNotification(vpnNotificationClass: String?, onFailure: (Throwable) -> Unit) {
        val notificationManager =
            service.applicationContext.getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
        // Every failure ends up in the result: a null name makes Class.forName throw, as does a
        // class without a public (Service, NotificationManager) constructor or one that is not a
        // VpnServiceNotification.
        val vpnNotificationClassResult = runCatching {
            Class.forName(vpnNotificationClass)
                .getConstructor(
                    Service::class.java,
                    NotificationManager::class.java
                )
                .newInstance(service, notificationManager) as VpnServiceNotification
        }
        vpnNotificationClassResult.exceptionOrNull()?.let(onFailure)
        // Built on every call, even when the reflected helper succeeded, but kept only as the
        // fallback.
        val defaultNotificationHelper =
            DefaultVpnServiceNotification(service as Service, notificationManager)
        notificationHelper = vpnNotificationClassResult.getOrElse { defaultNotificationHelper }
    }

    override fun start() {
        notificationHelper?.start()
    }

    override fun stop() {
        notificationHelper?.stop()
    }
}
