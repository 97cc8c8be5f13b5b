package com.lanlevio.basevpn.vpn.api

import android.content.Intent
import android.os.Looper
import com.lanlevio.singBox.service.SingBoxVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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

/** J22 (with J7/J8): VpnStateHolder drives SingBoxVpnService over IPC and follows its state. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = android.app.Application::class,
    shadows = [
        ShadowLocalSocket::class, ShadowLocalServerSocket::class, ShadowLinuxDup::class, ShadowVpnServiceBuilder::class,
        ShadowAlwaysOnVpnService::class, ShadowNativeSharedCounter::class,
        ShadowNativeSharedCounter.ShadowSharedCounterFactory::class,
    ],
)
class VpnStateHolderTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: ServiceController<SingBoxVpnService>
    private var startId = 0

    @Before
    fun vpnProcessInit() {
        // Host's part: the VPN consent and the library init of the VPN process (Robolectric runs one process).
        ShadowVpnService.setPrepareResult(null)
        VpnProcessHost.start()
    }

    @After
    fun tearDown() {
        if (::service.isInitialized) service.destroy()
        VpnProcessHost.stop()
    }

    @Test
    fun connectAndDisconnectThroughTheService() {
        val holder = VpnStateHolder.createForProtocol(app, VpnProtocol.SING_BOX)
        assertTrue(holder.currentState() is VpnUiState.Checking)

        // The app's warm binding brings the service up; the holder then reads its state.
        service = Robolectric.buildService(
            SingBoxVpnService::class.java,
            Intent(app, SingBoxVpnService::class.java).setAction(VpnServiceWarmup.ACTION_WARMUP),
        ).create()
        service.bind()
        pump { holder.currentState() as? VpnUiState.Disconnected }

        val connect = command { holder.connect(VpnConfig(VALID_CONFIG)) }
        assertEquals(CommandResult.Accepted, pump { connect.doneOrNull() })
        pump { holder.currentState() as? VpnUiState.Connected }

        val disconnect = command { holder.disconnect() }
        assertEquals(CommandResult.Accepted, pump { disconnect.doneOrNull() })
        pump { holder.currentState() as? VpnUiState.Disconnected }

        val invalid = command { holder.connect(VpnConfig("{\"outbounds\": [")) }
        assertEquals(CommandResult.Rejected(RejectionReason.INVALID_CONFIG), pump { invalid.doneOrNull() })
        holder.shutdown()
    }

    private fun command(block: suspend () -> CommandResult) =
        CoroutineScope(Dispatchers.Default).async { block() }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> Deferred<T>.doneOrNull(): T? = if (isCompleted) getCompleted() else null

    /** Host's part: delivers the services the app starts and runs the main looper until [until] answers. */
    private fun <T> pump(until: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, ++startId) }
            shadowOf(Looper.getMainLooper()).idle()
            until()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private companion object {
        const val VALID_CONFIG = """{"inbounds":[{"type":"tun","tag":"tun-in","inet4_address":"172.19.0.1/30"}],"outbounds":[{"type":"direct","tag":"direct"}]}"""
    }
}
