/*
 * Registers the sing-box VPN service with the shared VPN library and starts its process once
 * permissions are granted. Of the two init entry points, one forwards callback lambdas together
 * with the service class, and the other builds a VpnLibraryConfig from SingBoxProtocol's
 * descriptor.
 */
package com.lanlevio.singBox.init

import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.Context

import com.lanlevio.basevpn.vpn.api.VpnApplicationsFilter
import com.lanlevio.basevpn.vpn.api.VpnLibraryConfig
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnNotificationFactory
import com.lanlevio.basevpn.vpn.api.VpnPermissions
import com.lanlevio.basevpn.vpn.api.initializeVpnLibrary
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.singBox.SingBoxProtocol
import com.lanlevio.singBox.service.SingBoxVpnService
import com.lanlevio.singBox.utils.startSingBoxVpnProcess

/**
 * The defaults are lambdas that return null for the logger, the notification and the applications
 * filter. The service class is always SingBoxVpnService.
 */
public fun Application.initSingBoxVpnLib(
    logger: () -> VpnLogger? = { null },
    notification: (Service, StopVpnCommand) -> Notification? = { _, _ -> null },
    applicationsFilterProvider: () -> VpnApplicationsFilter? = { null },
) {
    initializeVpnLibrary(
        logger = logger,
        notification = notification,
        applicationsFilterProvider = applicationsFilterProvider,
        vpnServiceClass = SingBoxVpnService::class.java,
    )
}

public fun Application.initializeSingBoxVpnLibrary(
        onMainProcess: () -> Unit = {},
        logger: VpnLogger? = null,
        notificationFactory: VpnNotificationFactory? = null,
        applicationsFilter: VpnApplicationsFilter? = null,
) {
    initializeVpnLibrary(
            config =
                    VpnLibraryConfig.fromDescriptor(
                            descriptor = SingBoxProtocol.descriptor,
                            onMainProcess = onMainProcess,
                            vpnLogger = logger,
                            notificationFactory = notificationFactory,
                            applicationsFilter = applicationsFilter,
                    ),
    )
}

public fun Context.startSingBoxProcess() {
    // Without the library permissions the call returns silently: nothing is requested and nothing
    // reports the skip.
    if (VpnPermissions.isLibraryPermissionsGranted(this)) {
        startSingBoxVpnProcess()
    }
}
