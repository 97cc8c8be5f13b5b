/*
 * Runs the start screen's connect flows against a local ApiServer and a VPN service hosted by
 * VpnProcessHost, with Robolectric shadows for sockets, the VPN builder and the native counters.
 * Each test may edit the server's app-configuration or servers document, launches ActivityView,
 * taps the start/stop control, and polls with pump until App.isConnected and the status text
 * agree. tearDown writes the documents back from the copy taken in startServer and clears App's
 * static connection fields, because the server and those statics outlive a single test.
 */
package free.vpn.proxy.secure.main.start

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lanlevio.basevpn.vpn.internal.alwayson.AlwaysOnConfigStore
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.ActivityView
import host.ApiServer
import host.AppSigning
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import stubs.host.ShadowAlwaysOnVpnService
import stubs.host.ShadowLinuxDup
import stubs.host.ShadowLocalServerSocket
import stubs.host.ShadowLocalSocket
import stubs.host.ShadowNativeSharedCounter
import stubs.host.ShadowVpnServiceBuilder
import stubs.host.VpnProcessHost

/** Connect, disconnect, status and free time, from the start screen, with the VPN service delivered by the host. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowLocalSocket::class, ShadowLocalServerSocket::class, ShadowLinuxDup::class, ShadowVpnServiceBuilder::class,
        ShadowAlwaysOnVpnService::class, ShadowNativeSharedCounter::class,
        ShadowNativeSharedCounter.ShadowSharedCounterFactory::class,
    ],
)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the replacement server's test CA
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the sandbox of Start and the screen tests, where OkHttp saw the JDK's TLS
class ConnectTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by the VpnProcessHost callback; the notification test calls its stop() instead of
     * tapping the UI.
     */
    private var stopCommand: StopVpnCommand? = null
    private lateinit var activity: ActivityView

    @Before
    fun vpnProcess() {
        ShadowVpnService.setPrepareResult(null) // VPN consent already given, unless a test asks again
        // Runs before every test, so the callback records the stop command of this test's service.
        VpnProcessHost.start { _, command -> stopCommand = command; null }
    }

    @After
    fun tearDown() {
        VpnProcessHost.stop()
        // putAll overwrites every key that was copied at class start but does not remove keys a
        // test added.
        server.documents.putAll(DOCUMENTS)
        App.isConnected = false
        App.isXRayConnected = false
        App.currentServer = null
        App.mServerList = null
    }

    @Test
    fun connectAfterConsentAndServerCheckThenDisconnect() {
        // This is a plain text replace: if the document's spacing differs, nothing changes and the
        // test runs with the checker off.
        config("\"enable_local_cheker\": 0" to "\"enable_local_cheker\": 1")
        App.getSp().setAppList("[\"com.example.maps\",\"com.example.mail\"]") // the per-app screen's lists
        App.getSp().setAppListDisable("[\"com.example.maps\"]")
        launch()
        // The first prepare returns a consent intent, so the app has to start the consent
        // activity; prepare is set back to null before the result arrives, so the retry after
        // RESULT_OK is not asked again.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        tapStartStop()
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)

        awaitConnected()
        assertTrue(text(R.id.textView22).startsWith("Time to disconnect: "))
        assertTrue(server.requests.contains("GET /api/openvpn-server/free-config/1"))
        // The !! turns a missing stored config into a test failure.
        val serviceConfig = runBlocking { AlwaysOnConfigStore(app).readLastRawConfig() }!!
        assertTrue(serviceConfig.contains("6f1c2a44-0c4e-4b8e-9d0a-1d2f3a4b5c01") && serviceConfig.contains("10443"))
        // the listed apps but the excluded one reach the service through the library's applications filter
        val allowed = VpnProcessHost.service!!.get().cachedApplicationsFilter.map { it.applicationPackage }
        // Of the two listed apps, maps is disabled, so only mail and the app's own package pass
        // the filter.
        assertEquals(setOf("com.example.mail", app.packageName), allowed.toSet())
        // back on the start screen while connected (as from another screen): the checking animation, then the server
        activity.openMainStartFragment()
        // These are two polls in order, appear then disappear; waiting only for GONE could pass
        // before the animation has started.
        pump { activity.findViewById<View>(R.id.cl_dotIndicator)?.visibility == View.VISIBLE }
        pump { activity.findViewById<View>(R.id.cl_dotIndicator).visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_name_server_and_logo).visibility)

        tapStartStop()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitDisconnected()
    }

    @Test
    fun notificationStopAndDisconnectBroadcastDisconnect() {
        launch()
        tapStartStop()
        awaitConnected()
        stopCommand!!.stop()
        awaitDisconnected()

        tapStartStop()
        awaitConnected()
        // The broadcast is limited to the app's package, so only the app's own receivers can get
        // it.
        activity.sendBroadcast(Intent("VPN_DISCONNECT").setPackage(app.packageName))
        awaitDisconnected()
    }

    @Test
    @Config(qualifiers = "ru")
    fun freeTimeRunsOutDisconnectsAndNotifies() {
        // time_reconnect goes from 60 to 1, so moving the start time back by 60 000 ms below is
        // enough to use up the free time.
        config("\"time_reconnect\": 60" to "\"time_reconnect\": 1")
        launch()
        tapStartStop()
        awaitConnected()

        // The free time is counted on the wall clock, which the looper's virtual time does not move:
        // the minute passes as the start time moves back; the App's tick then runs the countdown out.
        App.getSp().setTimeStartVPN(App.getSp().getTimeStartVPN() - 60_000)
        awaitDisconnected()
        // The disconnect notice is looked up by its notification id; the ru qualifier makes its
        // title the Russian string.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(123457)
        assertEquals("VPN отключен", shadowOf(notification).contentTitle)
    }

    @Test
    fun configTheEngineRefusesEndsInTheErrorDialogAfter90s() {
        config("\"nlsl\": 0" to "\"nlsl\": 1")
        // Every xray array holding exactly one string gets unreadable text instead, so the failure
        // comes from the engine and not from the network.
        server.documents["servers"] = server.documents["servers"]!!.replace(Regex("\"xray\": \\[\"[^\"]*\"]"), "\"xray\": [\"not a config\"]")
        launch()
        tapStartStop()
        pump { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true } // the 90 s connect timeout
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        assertEquals(activity.getString(R.string.lbl_connect_error_text), message.toString())
        // After the failure the start control is visible again and no connection is recorded.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_start_stop_btn).visibility)
        assertTrue(!App.isConnected)
    }

    private fun config(change: Pair<String, String>) {
        // Edits the shared server's document in place; tearDown restores it after the test.
        server.documents["app-configuration"] = server.documents["app-configuration"]!!.replace(change.first, change.second)
    }

    private fun launch() {
        // App's static fields survive earlier tests, so the pick mode and server are reset before
        // every launch.
        App.isAutoChooseServer = true // the server is picked by ping, whatever a run before picked
        App.currentServer = null
        AppSigning.sign(app)
        // setup() runs the activity through create, start and resume, so the startup dialog
        // already exists on the next line.
        activity = Robolectric.buildActivity(ActivityView::class.java).setup().get()
        // With ?. the dismiss is skipped when no dialog was shown.
        ShadowDialog.getLatestDialog()?.dismiss() // the startup notice
        // the launch dot animation (15.3 s) ends and the server list is loaded
        pump { App.mServerList != null && activity.findViewById<View>(R.id.cl_dotIndicator).visibility == View.GONE }
    }

    private fun tapStartStop() {
        activity.findViewById<View>(R.id.cl_start_stop_btn).performClick()
    }

    private fun awaitConnected() {
        pump { App.isConnected }
        assertEquals(activity.getString(R.string.lbl_connected), text(R.id.textView24))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.textView22).visibility)
    }

    private fun awaitDisconnected() {
        // Both conditions are checked because the flag can flip before the status text is updated.
        pump { !App.isConnected && text(R.id.textView24) == activity.getString(R.string.lbl_push_to_connect_auto) }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun pump(until: () -> Boolean) {
        // The failure message carries the current flag and status text, which shows where the flow
        // stopped.
        if (!VpnProcessHost.pump(1200, until)) fail("timed out: connected=${App.isConnected} status=${text(R.id.textView24)}")
    }

    companion object {
        lateinit var server: ApiServer
        private lateinit var DOCUMENTS: Map<String, String>

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = ApiServer.start()
            // This copy is taken before any test edits the documents, and tearDown writes it back.
            DOCUMENTS = HashMap(server.documents)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.close()
    }
}
