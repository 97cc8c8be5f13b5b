// Host part for the VPN process: Android would start the service in its own process (":singBox") and run the
// library's init there (initVpnLib -> initVpnDependencies); Robolectric has one process, so tests and Start do
// that process start here before driving the service.
package stubs.host

import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnMultiProcessDataStoreProvider
import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationsFilterAdapter
import com.lanlevio.basevpn.vpn.internal.di.initVpnDependencies
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessKind
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessLabel
import free.vpn.proxy.secure.App
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment

object VpnProcessHost {
    /** Shadows the VPN service side needs under Robolectric. */
    @JvmField
    val SHADOWS: Array<Class<*>> = arrayOf(
        ShadowLocalSocket::class.java,
        ShadowLinuxDup::class.java,
        ShadowLocalServerSocket::class.java,
        ShadowVpnServiceBuilder::class.java,
        ShadowAlwaysOnVpnService::class.java,
        ShadowNativeSharedCounter::class.java,
        ShadowNativeSharedCounter.ShadowSharedCounterFactory::class.java,
    )

    /**
     * The VPN process start: the library's dependency init, with the app's applications filter when the app runs
     * (App.onCreate's library init in the ":singBox" process) and the given notification provider if any.
     */
    @JvmStatic
    @JvmOverloads
    fun start(notification: (android.app.Service, StopVpnCommand) -> NotificationManagerContract? = { _, _ -> null }) {
        ObservabilityProcessLabel.install(RuntimeEnvironment.getApplication(), ObservabilityProcessKind.VPN)
        initVpnDependencies(
            notification = notification,
            applicationsFilterProvider = {
                VpnApplicationsFilterAdapter(App.APPLICATIONS_FILTER).takeIf { RuntimeEnvironment.getApplication() is App }
            },
        )
    }

    /** The VPN process end. */
    @JvmStatic
    fun stop() {
        stopKoin()
        AlwaysOnMultiProcessDataStoreProvider.resetForTesting()
    }
}
