package com.lanlevio.basevpn.vpn.api

import android.app.Application
import android.app.Notification
import android.app.Service
import android.net.VpnService
import com.lanlevio.basevpn.vpn.internal.facade.VpnLibraryInitializer
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand

/**
 * Initialize the VPN library inside [Application.onCreate].
 *
 * @see VpnLibraryConfig
 */
@Deprecated("Deprecated API")
fun Application.initializeVpnLibrary(
    logger: () -> VpnLogger? = { null },
    notification: (Service, StopVpnCommand) -> Notification? = { _, _ -> null },
    applicationsFilterProvider: () -> VpnApplicationsFilter? = { null },
    vpnServiceClass: Class<out VpnService>? = null,
    onMainProcess: () -> Unit = { },
) {
    // The logger, notification and filter stay as lambdas and are not called here. This lets the
    // app supply values that are only ready later. A null result from any of them has the same
    // meaning as not setting it.
    VpnLibraryInitializer.init(
        this,
        vpnServiceClass,
        onMainProcess,
        logger,
        notification,
        applicationsFilterProvider,
    )
}
