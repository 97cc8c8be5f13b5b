/*
 * Runs a VPN engine's local IPC endpoints: on start it builds an RPC server and an events server
 * from factories around one shared engine, starts both, forwards engine state changes to the
 * events server and launches a periodic heartbeat that re-sends the current state. A mutex
 * serializes start() with the field swap in stopAndJoin(). stopAndJoin() detaches the listener and
 * heartbeat under the lock, then stops the servers outside it and records their shutdown statuses.
 * closeServerSocketsFast() skips the lock, closes sockets at once and makes later stops only close
 * sockets instead of joining.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.runtime

import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.server.RpcServerShutdownStatus
import com.lanlevio.basevpn.vpn.internal.ipc.server.UnixRpcServer
import com.lanlevio.basevpn.vpn.internal.ipc.server.VpnEngine
import com.lanlevio.basevpn.vpn.internal.ipc.server.state.EventsServerShutdownStatus
import com.lanlevio.basevpn.vpn.internal.ipc.server.state.UnixEventsServer
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * engineFactory is called once, at construction; the two server factories are called on every
 * start(), so each run gets new server instances. The defaults wrap the Unix socket servers in
 * adapters, and other RpcServer or EventsServer implementations can be passed in.
 */
internal class IpcRuntime(
    private val filesDir: File,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val rpcFileName: String,
    private val eventsFileName: String,
    engineFactory: () -> VpnEngine,
    private val rpcServerFactory: (VpnEngine) -> RpcServer = { engine ->
        UnixRpcServerAdapter(
            UnixRpcServer(
                filesDir = filesDir,
                engine = engine,
                scope = scope,
                logger = logger,
                rpcFileName = rpcFileName,
            ),
        )
    },
    private val eventsServerFactory: (VpnEngine) -> EventsServer = { engine ->
        UnixEventsServerAdapter(
            UnixEventsServer(
                filesDir = filesDir,
                engine = engine,
                scope = scope,
                logger = logger,
                eventsFileName = eventsFileName,
            ),
        )
    },
) {

    // The runtime talks to its servers only through this interface and EventsServer, never through
    // the concrete Unix server classes.
    interface RpcServer {
        fun start()
        suspend fun stopAndJoin(timeoutMs: Long)
        fun closeServerSocket(): Boolean
        fun lastShutdownStatus(): RpcServerShutdownStatus?
    }

    interface EventsServer {
        fun start()
        suspend fun stopAndJoin(timeoutMs: Long)
        fun closeServerSocket(): Boolean
        fun onState(state: VpnState)
        fun lastShutdownStatus(): EventsServerShutdownStatus?
    }

    // Forwards each call unchanged to the wrapped UnixRpcServer.
    class UnixRpcServerAdapter(
        private val delegate: UnixRpcServer,
    ) : RpcServer {
        override fun start() {
            delegate.start()
        }

        override suspend fun stopAndJoin(timeoutMs: Long) {
            delegate.stopAndJoin(timeoutMs)
        }

        override fun closeServerSocket(): Boolean = delegate.closeServerSocket()

        override fun lastShutdownStatus(): RpcServerShutdownStatus? = delegate.lastShutdownStatus()
    }

    // Forwards each call unchanged to the wrapped UnixEventsServer, including the state pushes
    // from the listener and the heartbeat.
    class UnixEventsServerAdapter(
        private val delegate: UnixEventsServer,
    ) : EventsServer {
        override fun start() {
            delegate.start()
        }

        override suspend fun stopAndJoin(timeoutMs: Long) {
            delegate.stopAndJoin(timeoutMs)
        }

        override fun closeServerSocket(): Boolean = delegate.closeServerSocket()

        override fun onState(state: VpnState) {
            delegate.onState(state)
        }

        override fun lastShutdownStatus(): EventsServerShutdownStatus? = delegate.lastShutdownStatus()
    }

    // Created once and reused by every server pair built across restarts.
    private val engine = engineFactory()
    // Held by start() for its whole body and by stopAndJoin() only while swapping fields;
    // closeServerSocketsFast() does not take it.
    private val startStopMutex = Mutex()

    @Volatile
    private var rpcServer: RpcServer? = null

    @Volatile
    private var eventsServer: EventsServer? = null

    @Volatile
    private var running = false

    // Set only by closeServerSocketsFast(); nothing here clears it, so once set, every later
    // stopAndJoin() takes the socket-close-only path.
    @Volatile
    private var invalidated = false

    // Both statuses stay null until a stopAndJoin() finds at least one server; they are
    // overwritten on each such stop.
    @Volatile
    private var lastRpcShutdownStatus: RpcServerShutdownStatus? = null

    @Volatile
    private var lastEventsShutdownStatus: EventsServerShutdownStatus? = null

    private companion object {
        private const val DEFAULT_STOP_TIMEOUT_MS = 2000L
        private const val HEARTBEAT_INTERVAL_MS = 30000L
    }

    fun isRunning(): Boolean = running

    fun lastRpcShutdownStatus(): RpcServerShutdownStatus? = lastRpcShutdownStatus

    fun lastEventsShutdownStatus(): EventsServerShutdownStatus? = lastEventsShutdownStatus

    fun notifyState(state: VpnState) {
        engine.notifyState(state)
    }

    fun clearStateListener() {
        engine.clearStateListener()
    }

    data class FastCloseStatus(
        val rpcClosed: Boolean,
        val eventsClosed: Boolean,
    )

    // Runs without the mutex so it can be called while start() or stopAndJoin() holds it. A
    // missing server counts as closed, so before any start() the result is (true, true).
    fun closeServerSocketsFast(): FastCloseStatus {
        invalidated = true
        val rpcClosed = rpcServer?.closeServerSocket() ?: true
        val eventsClosed = eventsServer?.closeServerSocket() ?: true
        return FastCloseStatus(rpcClosed = rpcClosed, eventsClosed = eventsClosed)
    }

    // Servers are stored before they start so that a fast close during startup can reach them;
    // running becomes true only after both servers, the listener and the heartbeat are set up.
    suspend fun start() {
        startStopMutex.withLock {
            if (running) return

            val rpc = rpcServerFactory(engine)
            val events = eventsServerFactory(engine)

            rpcServer = rpc
            eventsServer = events

            try {
                rpc.start()
                events.start()

                engine.setStateListener { state ->
                    events.onState(state)
                }

                startHeartbeatLoop(events)

                running = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                cleanupAndRethrow(rpc, events, e)
            } catch (e: IllegalStateException) {
                cleanupAndRethrow(rpc, events, e)
            } catch (e: IllegalArgumentException) {
                cleanupAndRethrow(rpc, events, e)
            } catch (e: SecurityException) {
                cleanupAndRethrow(rpc, events, e)
            }
        }
    }

    // Fields are cleared before the servers are stopped, and each step is wrapped in runCatching
    // so that one failing step does not skip the rest.
    private suspend fun cleanupAfterStartFailure(rpc: RpcServer, events: EventsServer) {
        running = false
        rpcServer = null
        eventsServer = null

        stopHeartbeatLoop()
        runCatching { engine.clearStateListener() }

        runCatching { rpc.stopAndJoin(DEFAULT_STOP_TIMEOUT_MS) }
        runCatching { events.stopAndJoin(DEFAULT_STOP_TIMEOUT_MS) }
    }

    // Returning Nothing lets each catch branch end the locked block by rethrowing the original
    // exception after cleanup.
    private suspend fun <E : Exception> cleanupAndRethrow(rpc: RpcServer, events: EventsServer, e: E): Nothing {
        cleanupAfterStartFailure(rpc, events)
        throw e
    }

    @Volatile
    private var heartbeatJob: Job? = null

    // Any earlier loop is cancelled first. Each pass waits before sending, so the first heartbeat
    // arrives 30 s after start. Failures other than cancellation are logged and the loop keeps
    // going.
    private fun startHeartbeatLoop(events: EventsServer) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (!isActive) break
                try {
                    val state = engine.getState()
                    events.onState(state)
                    logger.d("IpcRuntime: heartbeat sent, state=${state.state}")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    logger.e("IpcRuntime: heartbeat failed: ${e.message}")
                }
            }
        }
    }

    private fun stopHeartbeatLoop() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    // The fast-close flag is read before the lock is taken, and the whole stop runs on the IO
    // dispatcher.
    suspend fun stopAndJoin(timeoutMs: Long) = withContext(Dispatchers.IO) {
        val closeSocketsOnly = invalidated
        val toJoin: Pair<RpcServer?, EventsServer?> = startStopMutex.withLock {
            running = false

            // With no servers stored, it returns early and leaves the recorded shutdown statuses
            // unchanged.
            if (rpcServer == null && eventsServer == null) return@withContext

            val pair = rpcServer to eventsServer
            rpcServer = null
            eventsServer = null

            // Detached before the servers stop, so no state is pushed to an events server that is
            // shutting down; under the lock, so a start() that follows keeps its own listener and heartbeat.
            runCatching { engine.clearStateListener() }
                .onFailure { logger.d("IpcRuntime: clearStateListener failed: ${it.message}") }

            stopHeartbeatLoop()
            pair
        }

        val (rpc, events) = toJoin

        // After a fast close, it does not wait for the servers to join; closing again is wrapped
        // in runCatching so that an already-closed socket cannot throw out of the stop.
        if (closeSocketsOnly) {
            logger.d("IpcRuntime: fast-close was triggered, skipping full shutdown")
            rpc?.let { runCatching { it.closeServerSocket() } }
            events?.let { runCatching { it.closeServerSocket() } }

            lastRpcShutdownStatus = rpc?.lastShutdownStatus()
            lastEventsShutdownStatus = events?.lastShutdownStatus()
            return@withContext
        }

        // The RPC server is joined before the events server, and each gets the full timeout, so
        // the total wait can reach about twice timeoutMs.
        rpc?.let { server ->
            runCatching { server.stopAndJoin(timeoutMs) }
                .onFailure { e ->
                    logger.d("IpcRuntime: rpc stop failed: ${e.message}")
                }
        }

        events?.let { server ->
            runCatching { server.stopAndJoin(timeoutMs) }
                .onFailure { e ->
                    logger.d("IpcRuntime: events stop failed: ${e.message}")
                }
        }

        // Read after both joins, so the statuses reflect the completed stop attempt even when a
        // join failed.
        lastRpcShutdownStatus = rpc?.lastShutdownStatus()
        lastEventsShutdownStatus = events?.lastShutdownStatus()
    }
}
