/*
 * Runs SingBoxVpnService under Robolectric, with local sockets, the VPN builder, always-on checks
 * and shared counters shadowed, and talks to it through VpnIpcClient's RPC and events sockets.
 * Each test starts the host process in setup, launches or binds the service with an intent, then
 * polls or subscribes for VpnState until the expected connection state appears. Teardown cancels
 * the event scope, destroys the service if one was built, stops the host and resets the always-on
 * shadow so that its flags do not leak into later tests.
 */
package com.lanlevio.singBox.service

import android.app.Application
import android.content.Intent
import android.os.ParcelFileDescriptor
import com.lanlevio.basevpn.vpn.api.VpnServiceWarmup
import com.lanlevio.basevpn.vpn.internal.alwayson.AlwaysOnEntitlementStore
import com.lanlevio.basevpn.vpn.internal.ipc.client.RpcCallException
import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import stubs.host.ShadowAlwaysOnVpnService
import stubs.host.ShadowLinuxDup
import stubs.host.ShadowLocalServerSocket
import stubs.host.ShadowLocalSocket
import stubs.host.ShadowNativeSharedCounter
import stubs.host.ShadowVpnServiceBuilder
import stubs.host.VpnProcessHost

@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [
        ShadowLocalSocket::class, ShadowLocalServerSocket::class, ShadowLinuxDup::class, ShadowVpnServiceBuilder::class,
        ShadowAlwaysOnVpnService::class, ShadowNativeSharedCounter::class,
        ShadowNativeSharedCounter.ShadowSharedCounterFactory::class,
    ],
)
class SingBoxVpnServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Event collectors started through stateEvents run in this scope, and teardown cancels it.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var stopCommand: StopVpnCommand? = null
    private lateinit var service: ServiceController<SingBoxVpnService>
    private lateinit var client: VpnIpcClient

    @Before
    fun startVpnProcess() {
        ShadowVpnService.setPrepareResult(null) // the user has granted the VPN consent
        // The callback keeps the stop command the host passes in and returns null. The
        // notification test later calls that stored command.
        VpnProcessHost.start { _, command -> stopCommand = command; null }
        client = VpnIpcClient(app.filesDir, rpcFileName = "singbox_vpn_rpc.sock", eventsFileName = "singbox_vpn_events.sock")
    }

    @After
    fun stopVpnProcess() {
        scope.cancel()
        // A test that fails before startService never sets the lateinit controller, and touching
        // it then would throw.
        if (::service.isInitialized) service.destroy()
        VpnProcessHost.stop()
        ShadowAlwaysOnVpnService.reset()
    }

    private fun startService(intent: Intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(SingBoxVpnService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Marks the start as started by the app. The raw config extra is added only when a config is
     * given, so appStart() alone carries none.
     */
    private fun appStart(config: String? = null) = Intent(app, SingBoxVpnService::class.java)
        .putExtra("com.lanlevio.basevpn.vpn.extra.STARTED_BY_APP", true)
        .apply { config?.let { putExtra("com.lanlevio.basevpn.vpn.extra.RAW_CONFIG", it) } }

    /**
     * Polls every 50 ms for up to 10 s. A failing call, such as one made before the RPC socket
     * exists, counts as no state instead of failing the test. Running out of time throws a
     * TimeoutCancellationException.
     */
    private fun awaitState(predicate: (VpnState) -> Boolean): VpnState = runBlocking {
        withTimeout(10_000) {
            while (true) {
                val state = runCatching { client.state() }.getOrNull()
                if (state != null && predicate(state)) return@withTimeout state
                delay(50)
            }
            // The loop leaves only by returning or by timing out, so this line just satisfies the
            // type checker.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    /**
     * Returns the code of the RpcCallException the call throws. fail throws an AssertionError,
     * which this catch does not take, so a call that succeeds fails the test.
     */
    private fun rpcErrorCode(call: suspend () -> Unit): Int = runBlocking {
        try {
            call()
            fail("RPC call succeeded")
            0
        } catch (e: RpcCallException) {
            e.error.code
        }
    }

    @Test
    fun tunHandedToAClosedRuntimeIsClosed() {
        // Every constructor argument is null. Closing first means the descriptor arrives after
        // shutdown, and the assertion requires the runtime to close it at once.
        val runtime = SingBoxRuntime(null, null, null, null, null, null)
        runBlocking { runtime.close() }
        // A temporary file gives a valid descriptor that can be handed over.
        val tun = ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
        runtime.setTunDescriptor(tun)
        assertFalse(tun.fileDescriptor.valid())
    }

    @Test
    fun appStartConnectsPublishesStateAndRpcStopDisconnects() {
        startService(appStart(CONFIG))

        val event = runBlocking {
            // Subscribes through scope and takes the first CONNECTED event, waiting up to 10 s.
            withTimeout(10_000) { client.stateEvents(scope).first { it.state == ConnectionState.CONNECTED } }
        }
        // A connected state carries a session id.
        assertNotNull(event.sessionId)
        // The collector is gone: its reader closes the socket and ends, though no event wakes it.
        runBlocking { withTimeout(5_000) { scope.coroutineContext.job.children.forEach { it.join() } } }
        assertEquals(ConnectionState.CONNECTED, runBlocking { client.state() }.state)
        // While connected, the service must have posted a foreground notification.
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        runBlocking { client.stop("op-stop") }
        val stopped = awaitState { it.state == ConnectionState.DISCONNECTED }
        // A stop over RPC records USER_REQUESTED as the reason.
        assertEquals("USER_REQUESTED", stopped.disconnectReason)

        // A start with truncated JSON is refused with code 400 and leaves the service
        // disconnected.
        assertEquals(400, rpcErrorCode { client.start("{\"inbounds\": [", "op-bad") })
        assertEquals(ConnectionState.DISCONNECTED, runBlocking { client.state() }.state)
    }

    @Test
    fun alwaysOnRulesRefuseUserStopAndRecordSystemStartReason() {
        // Granting the always-on entitlement lets a start by the system proceed as far as the
        // config check.
        runBlocking { AlwaysOnEntitlementStore(app).setAlwaysOnAllowed(true) }
        // This action is the VpnService interface action used when the system starts the VPN. No
        // config has been saved yet, so the start is blocked and the reason is published in the
        // state.
        startService(Intent(app, SingBoxVpnService::class.java).setAction("android.net.VpnService"))
        val blocked = awaitState { it.startBlockedReason != null }
        assertEquals("NO_SAVED_CONFIG", blocked.startBlockedReason)
        assertTrue(blocked.startedBySystem)

        runBlocking { client.start(CONFIG, "op-1") }
        awaitState { it.state == ConnectionState.CONNECTED }
        ShadowAlwaysOnVpnService.alwaysOn = true
        // While the shadow reports always-on, and next lockdown, stop is refused with 409 and the
        // VPN stays connected.
        assertEquals(409, rpcErrorCode { client.stop("op-2") })
        ShadowAlwaysOnVpnService.alwaysOn = false
        ShadowAlwaysOnVpnService.lockdown = true
        assertEquals(409, rpcErrorCode { client.stop("op-3") })
        assertEquals(ConnectionState.CONNECTED, runBlocking { client.state() }.state)
    }

    @Test
    fun notificationStopCommandStopsTheVpn() {
        startService(appStart(CONFIG))
        awaitState { it.state == ConnectionState.CONNECTED }

        // This stop command is the one the host captured in setup.
        stopCommand!!.stop()

        awaitState { it.state == ConnectionState.DISCONNECTED }
    }

    @Test
    fun aWarmupClientThatBindsAgainKeepsTheServiceAfterDisconnect() {
        // Binds, unbinds and rebinds with the warmup action, so a client is bound again by the
        // time the start command arrives.
        service = Robolectric.buildService(
            SingBoxVpnService::class.java,
            Intent(app, SingBoxVpnService::class.java).setAction(VpnServiceWarmup.ACTION_WARMUP),
        ).create().bind().unbind().rebind()
        service.withIntent(appStart(CONFIG)).startCommand(0, 1)
        awaitState { it.state == ConnectionState.CONNECTED }

        runBlocking { client.stop("op-stop") }
        awaitState { it.state == ConnectionState.DISCONNECTED }
        Thread.sleep(500) // the controller's stop ends its cleanup after publishing the state
        // With a warmup client still bound, the service must not stop itself after it disconnects.
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
    }

    private companion object {
        /**
         * The smallest config used here: a tun inbound with auto_route, and a direct outbound.
         */
        const val CONFIG =
            """{"inbounds":[{"type":"tun","address":["172.19.0.1/30"],"mtu":9000,"auto_route":true}],"outbounds":[{"type":"direct"}]}"""
    }
}
