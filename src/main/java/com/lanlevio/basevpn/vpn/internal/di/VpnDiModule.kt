package com.lanlevio.basevpn.vpn.internal.di

import android.app.NotificationManager
import android.app.Service
import android.content.Context

import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnMultiProcessDataStoreProvider
import com.lanlevio.basevpn.vpn.internal.applications.ApplicationsFilterProvider
import com.lanlevio.basevpn.vpn.internal.applications.DefaultApplicationsFilterProvider
import com.lanlevio.basevpn.vpn.internal.logger.DefaultLogger
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.notification.DefaultNotificationManager
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.state.ConnectionStateManager
import com.lanlevio.basevpn.vpn.internal.state.DefaultConnectionStateManager
import com.lanlevio.basevpn.vpn.internal.utils.LibDispatchers
import com.lanlevio.basevpn.vpn.internal.utils.LibDispatchersImpl
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.basevpn.vpn.platform.coroutines.ProcessScope
import com.lanlevio.basevpn.vpn.platform.coroutines.createVpnProcessScope

import kotlinx.coroutines.Dispatchers

import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * Builds the complete Koin module for the basevpn library.
 * Each provider may return null, in which case the library's default implementation is used.
 */
internal fun buildVpnModule(
    logger: () -> Logger? = { null },
    dispatchers: () -> LibDispatchers? = { null },
    notification: (Service, StopVpnCommand) -> NotificationManagerContract? = { _, _ -> null },
    applicationsFilterProvider: () -> ApplicationsFilterProvider? = { null },
    bindProcessScope: Boolean
): Module = module {
    // The system notification manager, resolved from the context passed as first parameter.
    single<NotificationManager> { (context: Context) ->
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    // Custom dispatchers if provided, otherwise the standard coroutine dispatchers.
    single<LibDispatchers> {
        // The provider is read lazily, on first resolution of LibDispatchers, not when the module
        // is built.
        dispatchers() ?: LibDispatchersImpl(
            Dispatchers.Main,
            Dispatchers.IO,
            Dispatchers.Default
        )
    }

    // Only when the flag is set is a ProcessScope registered; resolving ProcessScope from a module
    // built with false fails, and initVpnDependencies always passes true.
    if (bindProcessScope) {
        single<ProcessScope> {
            val scope = createVpnProcessScope(get<LibDispatchers>())
            // Runs once, on first resolution of the singleton, so the data store provider receives
            // the same scope that callers of ProcessScope get.
            AlwaysOnMultiProcessDataStoreProvider.installParentScope(scope)
            scope
        }
    }

    single<Logger> {
        logger() ?: DefaultLogger()
    }

    // Shares the Logger singleton, so a custom logger also receives connection state logging.
    single<ConnectionStateManager> {
        DefaultConnectionStateManager(get<Logger>())
    }

    // Fall back to the library's default if the provider returns null.
    single<ApplicationsFilterProvider> {
        // Evaluated once; a provider that returns different results over time is not consulted
        // again.
        applicationsFilterProvider() ?: DefaultApplicationsFilterProvider()
    }

    // Created per service; falls back to the library's default implementation if the provider returns null.
    factory<NotificationManagerContract> { (service: Service, command: StopVpnCommand) ->
        notification(service, command) ?: run {
            // The first parameter is always the application context rather than the service, so
            // the cached singleton does not hold a reference to a service that may be destroyed;
            // later calls reuse the instance from the first call and ignore their parameters.
            val notificationManager = get<NotificationManager>(
                parameters = { parametersOf(service.applicationContext, command) }
            )
            val loggerInstance = get<Logger>()
            DefaultNotificationManager(service, notificationManager, loggerInstance)
        }
    }
}

/**
 * Starts Koin with the VPN module, including the process scope.
 */
internal fun initVpnDependencies(
    logger: () -> Logger? = { null },
    dispatchers: () -> LibDispatchers? = { null },
    notification: (Service, StopVpnCommand) -> NotificationManagerContract? = { _, _ -> null },
    applicationsFilterProvider: () -> ApplicationsFilterProvider? = { null },
) {
    // startKoin registers a global context; calling this function a second time in the same
    // process throws instead of replacing the modules.
    startKoin {
        modules(
            listOf(
                buildVpnModule(
                    logger,
                    dispatchers,
                    notification,
                    applicationsFilterProvider,
                    true,
                )
            )
        )
    }
}
