/*
 * Drives SingBoxWrapper against the VPN host process and records each callback of its static
 * connectionStatus listener, in order, into a list. Start and stop are asynchronous, so pump runs
 * the host until the last recorded entry matches. If it never does, pump fails and shows
 * everything that was reported.
 */
package free.vpn.proxy.secure

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.host.ShadowAlwaysOnVpnService
import stubs.host.ShadowLinuxDup
import stubs.host.ShadowLocalServerSocket
import stubs.host.ShadowLocalSocket
import stubs.host.ShadowNativeSharedCounter
import stubs.host.ShadowVpnServiceBuilder
import stubs.host.VpnProcessHost

/** SingBoxWrapper start(link, apps, direct) -> Connected to its listener, stop() -> Disconnected. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [
        ShadowLocalSocket::class, ShadowLocalServerSocket::class, ShadowLinuxDup::class, ShadowVpnServiceBuilder::class,
        ShadowAlwaysOnVpnService::class, ShadowNativeSharedCounter::class,
        ShadowNativeSharedCounter.ShadowSharedCounterFactory::class,
    ],
)
class SingBoxWrapperTest {
    /**
     * The order of entries in this list is what the assertions check.
     */
    private val reported = mutableListOf<String>()

    @Before
    fun vpnProcess() {
        ShadowVpnService.setPrepareResult(null)
        VpnProcessHost.start()
    }

    @After
    fun tearDown() {
        VpnProcessHost.stop()
    }

    @Test
    fun startReportsConnectedAndStopDisconnected() {
        // A replaced listener hears nothing more.
        SingBoxWrapper.connectionStatus = object : XrayConnectionStatus {
            override fun onConnected() { reported += "replaced connected" }
            override fun onDisconnected() {}
        }
        SingBoxWrapper.connectionStatus = object : XrayConnectionStatus {
            override fun onConnected() { reported += "connected" }
            override fun onDisconnected() { reported += "disconnected" }
        }
        // Passes a share link, an empty set of apps and false for direct.
        SingBoxWrapper.start("vless://6f1c2a44-0c4e-4b8e-9d0a-1d2f3a4b5c01@127.0.0.1:10443?security=none&type=tcp#nl-1", emptySet(), false)
        pump { reported.lastOrNull() == "connected" }

        SingBoxWrapper.stop()
        pump { reported.lastOrNull() == "disconnected" }
        // The entry just before the last "disconnected" must be "connected", so the connect was
        // reported before the stop's disconnect.
        assertEquals("connected", reported[reported.lastIndexOf("disconnected") - 1])
        // The first listener was replaced before start, so none of its entries may appear. The
        // list itself serves as the failure message.
        assertFalse(reported.toString(), "replaced connected" in reported)
    }

    private fun pump(until: () -> Boolean) {
        // The 1000 is passed through to VpnProcessHost.pump. A false result means until never held
        // within that limit.
        if (!VpnProcessHost.pump(1000, until)) fail("timed out; reported $reported")
    }
}
