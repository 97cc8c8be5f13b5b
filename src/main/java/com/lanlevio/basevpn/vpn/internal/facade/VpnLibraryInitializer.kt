/*
 * Turns the public VpnLibraryConfig into the internal hooks that initVpnLib takes: a service
 * class, a main-process action, and factory lambdas for a logger, a notification manager and an
 * applications filter. initWithConfig wraps each optional public config object in its internal
 * adapter inside a lambda, so the adapter is only built when that lambda is called. init can also
 * be called directly with hand-written lambdas. A config piece that is null makes its factory
 * return null.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import android.app.Application
import android.app.Service

import com.lanlevio.basevpn.vpn.api.VpnLibraryConfig
import com.lanlevio.basevpn.vpn.internal.applications.ApplicationsFilterProvider
import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationsFilterAdapter
import com.lanlevio.basevpn.vpn.internal.di.initVpnLib
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.logger.VpnLoggerInternalAdapter
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.notification.VpnNotificationManagerAdapter
import com.lanlevio.basevpn.vpn.internal.notification.VpnStopCommandAdapter
import com.lanlevio.basevpn.vpn.internal.service.BaseVpnService
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand

object VpnLibraryInitializer {
    @JvmStatic
    fun contractVersion(): Int = 1

    @JvmStatic
    fun initWithConfig(application: Application, config: VpnLibraryConfig) {
        // Each lambda reads config only when invoked, so no adapter is created here; the same
        // config object is captured by all three.
        init(
            application = application,
            serviceClass = config.vpnServiceClass,
            mainProcessAction = config.onMainProcess,
            logger = { createLogger(config) },
            notification = { service, stopCommand -> createNotificationManager(config, service, stopCommand) },
            applicationsFilterProvider = { createApplicationsFilterProvider(config) },
        )
    }

    /**
     * Defaults return null, so Kotlin callers may omit any hook; a null serviceClass and a class
     * not extending BaseVpnService both reach initVpnLib as null.
     */
    @JvmStatic
    fun init(
        application: Application,
        serviceClass: Class<out Service>?,
        mainProcessAction: () -> Any?,
        logger: () -> Logger? = { null },
        notification: (Service, StopVpnCommand) -> NotificationManagerContract? = { _, _ -> null },
        applicationsFilterProvider: () -> ApplicationsFilterProvider? = { null },
    ) {
        // Only service classes derived from BaseVpnService are passed on; anything else is ignored
        val baseVpnServiceClass = serviceClass
            ?.takeIf { BaseVpnService::class.java.isAssignableFrom(it) }
            ?.asSubclass(BaseVpnService::class.java)

        application.initVpnLib(
            logger = logger,
            notification = notification,
            applicationsFilterProvider = applicationsFilterProvider,
            vpnServiceClass = baseVpnServiceClass,
            mainProcessAction = mainProcessAction,
        )
    }

    /**
     * Null vpnLogger gives a null Logger; otherwise it is wrapped in VpnLoggerInternalAdapter.
     */
    private fun createLogger(config: VpnLibraryConfig): Logger? =
        config.vpnLogger?.let(::VpnLoggerInternalAdapter)

    private fun createNotificationManager(
        config: VpnLibraryConfig,
        service: Service,
        stopCommand: StopVpnCommand,
    ): NotificationManagerContract? {
        // A missing factory, or one whose create returns null, both yield null here.
        val notificationFactory = config.notificationFactory ?: return null
        // The internal StopVpnCommand is wrapped in VpnStopCommandAdapter for the public factory,
        // and its result is wrapped back in VpnNotificationManagerAdapter.
        val publicNotificationManager = notificationFactory.create(
            service = service,
            stopCommand = VpnStopCommandAdapter(stopCommand),
        ) ?: return null

        return VpnNotificationManagerAdapter(publicNotificationManager)
    }

    private fun createApplicationsFilterProvider(
        config: VpnLibraryConfig,
    ): ApplicationsFilterProvider? =
        config.applicationsFilter?.let(::VpnApplicationsFilterAdapter)
}
