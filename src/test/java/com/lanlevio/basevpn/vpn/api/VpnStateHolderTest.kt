/*
 * Robolectric tests of the VPN client stack. The first test runs a VpnStateHolder against a
 * SingBoxVpnService built in-process through connect, disconnect and a rejected config. The second
 * checks how the RPC executor maps a refusal and how CommandQueue cancels queued commands. The
 * third covers an IpcRuntime restart during a stop, RpcSession with a bad request id,
 * EventsClientSession when its scope is cancelled, and the deadline of DefaultIpcReadinessGate.
 * The in-memory Frames channel and the pump loop, which hands on started services and idles the
 * main looper until a condition holds, are shared by the tests.
 */
package com.lanlevio.basevpn.vpn.api

import android.content.Intent
import android.os.Looper
import com.lanlevio.basevpn.vpn.internal.facade.VpnClientRpcExecutor
import com.lanlevio.basevpn.vpn.internal.facade.VpnRemoteClient
import com.lanlevio.basevpn.vpn.internal.ipc.DefaultIpcReadinessGate
import com.lanlevio.basevpn.vpn.internal.ipc.IpcReadinessGate
import com.lanlevio.basevpn.vpn.internal.ipc.client.IpcConnector
import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.OkResult
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.StopParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.runtime.IpcRuntime
import com.lanlevio.basevpn.vpn.internal.ipc.server.EventsClientSession
import com.lanlevio.basevpn.vpn.internal.ipc.server.RpcSession
import com.lanlevio.basevpn.vpn.internal.ipc.server.VpnEngine
import com.lanlevio.basevpn.vpn.internal.logger.DefaultLogger
import com.lanlevio.basevpn.vpn.internal.stateholder.CommandQueue
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import com.lanlevio.singBox.service.SingBoxVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.EOFException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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

/** VpnStateHolder drives SingBoxVpnService over IPC and follows its state. */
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
    /**
     * This getter runs on every use, so it always reflects Robolectric's application for the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only the first test sets this, which is why tearDown checks isInitialized first.
     */
    private lateinit var service: ServiceController<SingBoxVpnService>
    /**
     * Incremented for each delivered start, so each onStartCommand gets a new start id.
     */
    private var startId = 0

    @Before
    fun vpnProcessInit() {
        // Host's part: the VPN consent and the library init of the VPN process (Robolectric runs one process).
        ShadowVpnService.setPrepareResult(null)
        VpnProcessHost.start()
    }

    @After
    fun tearDown() {
        // Tests that never build the service leave it uninitialized, and reading it would throw
        // UninitializedPropertyAccessException.
        if (::service.isInitialized) service.destroy()
        VpnProcessHost.stop()
    }

    @Test
    fun connectAndDisconnectThroughTheService() {
        val holder = VpnStateHolder.createForProtocol(app, VpnProtocol.SING_BOX)
        // A new holder reports Checking until it has read any service state.
        assertTrue(holder.currentState() is VpnUiState.Checking)

        // The app's warm binding brings the service up; the holder then reads its state.
        service = Robolectric.buildService(
            SingBoxVpnService::class.java,
            Intent(app, SingBoxVpnService::class.java).setAction(VpnServiceWarmup.ACTION_WARMUP),
        ).create()
        // pump then waits up to 20 s for the holder to report Disconnected.
        service.bind()
        pump { holder.currentState() as? VpnUiState.Disconnected }

        // The command runs on Dispatchers.Default so that the test thread stays free to pump the
        // looper and hand on the service start the connect triggers.
        val connect = command { holder.connect(VpnConfig(VALID_CONFIG)) }
        // doneOrNull is null until the command finishes, so pump keeps looping until a result
        // exists.
        assertEquals(CommandResult.Accepted, pump { connect.doneOrNull() })
        pump { holder.currentState() as? VpnUiState.Connected }

        val disconnect = command { holder.disconnect() }
        assertEquals(CommandResult.Accepted, pump { disconnect.doneOrNull() })
        pump { holder.currentState() as? VpnUiState.Disconnected }

        // An unterminated JSON array must come back as Rejected with INVALID_CONFIG.
        val invalid = command { holder.connect(VpnConfig("{\"outbounds\": [")) }
        assertEquals(CommandResult.Rejected(RejectionReason.INVALID_CONFIG), pump { invalid.doneOrNull() })
        holder.shutdown()
    }

    @Test
    fun commandsKeepTheirErrorTypeAndTheLatestDisconnectCancelsAQueuedConnect() = runBlocking {
        // The VPN process answers ok false: the caller gets an invalid state, not an internal error.
        val refusing = object : VpnRemoteClient {
            override suspend fun start(config: String, operationId: String) = OkResult(false)
            override suspend fun stop(operationId: String) = OkResult(false)
            // Throws IllegalStateException if called, so the test fails if stop ever reads the
            // state.
            override suspend fun state(): VpnState = error("not asked")
            override fun stateEvents(scope: CoroutineScope) = emptyFlow<VpnState>()
        }
        val ready = object : IpcReadinessGate {
            // Always ready, so the executor goes straight to the remote call.
            override suspend fun awaitReady(reason: String, timeoutMs: Long) = IpcReadinessGate.ReadyResult.Ready
        }
        // stop must throw VpnClientException. The cast below fails the test if something else, or
        // nothing, is thrown.
        val refused = runCatching { VpnClientRpcExecutor(refusing, ready).stop("op") }.exceptionOrNull()
        assertTrue((refused as VpnClientException).error is VpnError.InvalidState)

        // The queue is driven directly, without a holder or service.
        val queue = CommandQueue(VpnLogger.NONE)
        queue.enqueueDisconnect()
        val connect = queue.enqueueConnect(VpnConfig(VALID_CONFIG))
        // A second disconnect while the first is pending is rejected with ALREADY_DISCONNECTING,
        // and the connect queued between them is cancelled.
        assertEquals(CommandResult.Rejected(RejectionReason.ALREADY_DISCONNECTING), queue.enqueueDisconnect().await())
        assertEquals(CommandResult.Rejected(RejectionReason.CANCELLED_BY_DISCONNECT), connect.doneOrNull())
    }

    @Test
    fun ipcSessionsAndRuntimeHoldUpUnderStopsDeadlinesAndBadRequests() = runBlocking {
        val logger = DefaultLogger("test")
        // Counted down as soon as clearStateListener starts, so the test can restart the runtime
        // while the clear is still running.
        val clearing = CountDownLatch(1)
        val engine = object : VpnEngine {
            @Volatile var listener: ((VpnState) -> Unit)? = null
            override suspend fun start(params: StartParams) = OkResult(true)
            override suspend fun stop(params: StopParams) = OkResult(true)
            override fun getState() = VpnState(ConnectionState.DISCONNECTED, sinceMs = 0)
            override fun notifyState(state: VpnState) = Unit
            override fun setStateListener(listener: (VpnState) -> Unit) { this.listener = listener }
            // The 300 ms sleep keeps the clear open so the second start lands inside it. The
            // listener is set to null only at the very end.
            override fun clearStateListener() { clearing.countDown(); Thread.sleep(300); listener = null }
        }
        // A start that comes while a stop clears the old run keeps its own state listener.
        val scope = CoroutineScope(Dispatchers.IO)
        // The RPC and events server factories return servers that do nothing, so only the
        // runtime's start and stop ordering against the engine is exercised.
        val runtime = IpcRuntime(
            app.filesDir, scope, logger, "rpc", "events", { engine },
            {
                object : IpcRuntime.RpcServer {
                    override fun start() = Unit
                    override suspend fun stopAndJoin(timeoutMs: Long) = Unit
                    override fun closeServerSocket() = true
                    override fun lastShutdownStatus() = null
                }
            },
            {
                object : IpcRuntime.EventsServer {
                    override fun start() = Unit
                    override suspend fun stopAndJoin(timeoutMs: Long) = Unit
                    override fun closeServerSocket() = true
                    override fun onState(state: VpnState) = Unit
                    override fun lastShutdownStatus() = null
                }
            },
        )
        runtime.start()
        // The stop runs on another thread so that this thread can wait on clearing while the stop
        // is still inside clearStateListener.
        val stop = launch(Dispatchers.IO) { runtime.stopAndJoin(1_000) }
        clearing.await()
        runtime.start()
        stop.join()
        // Non-null only if the listener set by the restart survived the stop's late clear.
        assertNotNull(engine.listener)

        // A request whose id is an object is still answered, with the id "invalid".
        val rpc = Frames("""{"api":1}""", """{"id":{"n":1},"method":"none"}""").apply { close() }
        RpcSession(engine, logger).serve(rpc)
        // The last written frame is also the assertion message, so a failure shows the reply.
        assertTrue(rpc.written.last(), rpc.written.last().contains("\"id\":\"invalid\""))

        // An events session whose server scope is cancelled still closes its channel.
        val sessionScope = CoroutineScope(Dispatchers.IO)
        val events = Frames()
        // No reference to the session is kept, because the test only checks whether cancelling
        // sessionScope closes the channel.
        EventsClientSession(events, sessionScope, logger)
        sessionScope.cancel()
        assertTrue(events.closedWithin(2_000))

        // A service that accepts but never answers: readiness ends at its deadline, not the read timeout.
        val silent = object : IpcConnector {
            // Every open succeeds with an empty Frames channel, so each read blocks until the
            // channel is closed or 5 s pass.
            override suspend fun open(address: String) = object : IpcConnector.Connection {
                override val channel = Frames()
                override fun close() = channel.close()
            }
        }
        val started = System.currentTimeMillis()
        // The deadline is 300 ms while a read waits up to 5 s. Finishing well under 2 s shows that
        // the gate's own deadline ended the wait.
        val result = DefaultIpcReadinessGate(silent, "rpc", Dispatchers.IO, logger).awaitReady("test", 300)
        assertTrue(result is IpcReadinessGate.ReadyResult.Timeout)
        assertTrue(System.currentTimeMillis() - started < 2_000)
        // This scope is not owned by runBlocking, so the test cancels it itself.
        scope.cancel()
    }

    /** Frames given up front; once they run out, a read waits until the channel is closed (5 s at most). */
    private class Frames(vararg input: String) : FrameChannel {
        private val inbox = ArrayDeque(input.toList())
        /**
         * Released by close(). A read on an empty inbox waits on this latch.
         */
        private val closed = CountDownLatch(1)
        /**
         * Every written frame, decoded with the platform default charset, kept for assertions.
         */
        val written = mutableListOf<String>()
        fun closedWithin(ms: Long) = closed.await(ms, TimeUnit.MILLISECONDS)
        override fun write(frame: ByteArray) { written += String(frame) }
        override fun read(): ByteArray =
            inbox.removeFirstOrNull()?.toByteArray() ?: run { closed.await(5, TimeUnit.SECONDS); throw EOFException() }
        override fun close() = closed.countDown()
    }

    /**
     * Each command gets a fresh scope on Dispatchers.Default, away from the test thread that pumps
     * the looper.
     */
    private fun command(block: suspend () -> CommandResult) =
        CoroutineScope(Dispatchers.Default).async { block() }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun <T> Deferred<T>.doneOrNull(): T? = if (isCompleted) getCompleted() else null

    /** Host's part: delivers the services the app starts and runs the main looper until [until] answers. */
    private fun <T> pump(until: () -> T?): T {
        // The deadline is 20 s, and each round sleeps 20 ms, which allows about 1000 rounds at
        // most.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            // Robolectric records startService calls instead of running them. Each recorded intent
            // is handed to the service controller with the next start id, and an intent that
            // arrives before service is built makes the lateinit access throw.
            shadowOf(app).nextStartedService?.let { service.withIntent(it).startCommand(0, ++startId) }
            // Runs every task now queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle()
            // The first non-null answer is returned, so the caller can assert on it directly.
            until()?.let { return it }
            Thread.sleep(20)
        }
        // Reached when until is still null after 20 s.
        throw AssertionError("timed out")
    }

    private companion object {
        /**
         * A minimal sing-box config with one tun inbound and one direct outbound.
         */
        const val VALID_CONFIG = """{"inbounds":[{"type":"tun","tag":"tun-in","inet4_address":"172.19.0.1/30"}],"outbounds":[{"type":"direct","tag":"direct"}]}"""
    }
}
