// Host part for the VPN process: Android would start the service in its own process (":singBox") and run the
// library's init there (initVpnLib -> initVpnDependencies); Robolectric has one process, so tests and Start do
// that process start here before driving the service, and start the service when the app asks for it.
package stubs.host

import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnMultiProcessDataStoreProvider
import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationsFilterAdapter
import com.lanlevio.basevpn.vpn.internal.di.initVpnDependencies
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessKind
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessLabel
import android.os.Looper
import com.lanlevio.singBox.service.SingBoxVpnService
import free.vpn.proxy.secure.App
import java.time.Duration
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object VpnProcessHost {
    /** The service the app last had started, while the VPN process runs. */
    @JvmStatic
    var service: ServiceController<SingBoxVpnService>? = null
        private set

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

    /** Starts the service the app asked for, if it asked (Android does, in the VPN process). */
    @JvmStatic
    fun deliverStartedService() {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        val controller = service ?: Robolectric.buildService(SingBoxVpnService::class.java, intent).create()
        service = controller
        // startId is always 1 here, while Android gives each start its own number.
        controller.withIntent(intent).startCommand(0, 1)
    }

    /**
     * Runs the app while the VPN works, as the host does: the started service is delivered and the main looper runs
     * 100 ms of app time a step (10 ms of real time for background work), until [until] holds or [steps] run out.
     */
    @JvmStatic
    fun pump(steps: Int, until: () -> Boolean): Boolean {
        repeat(steps) {
            deliverStartedService()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (until()) return true
            Thread.sleep(10)
        }
        return false
    }

    /** The VPN process end. */
    @JvmStatic
    fun stop() {
        service?.destroy()
        service = null
        stopKoin()
        AlwaysOnMultiProcessDataStoreProvider.resetForTesting()
    }
}
