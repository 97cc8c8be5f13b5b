/*
 * Runs a Unix domain socket server in the app's files directory that pushes JSON-encoded VPN state
 * events to local clients. start binds the socket and launches an accept loop and a broadcast
 * loop. Each accepted peer with the same UID must pass a hello handshake before it is registered
 * with its own EventsClientSession and sent the engine's current state. onState encodes each
 * update once and puts it into a bounded channel, which the broadcast loop fans out to every
 * registered session's queue, dropping clients whose queue refuses it. Lifecycle fields are
 * swapped under startStopLock and the client map under clientsMutex, while performStop tears
 * everything down in a fixed order and reports what is still alive.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.server.state

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Process
import android.system.ErrnoException
import android.system.Os

import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloReq
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloResp
import com.lanlevio.basevpn.vpn.internal.ipc.common.IPC_JSON
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcEvent
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcEventType
import com.lanlevio.basevpn.vpn.internal.ipc.common.SocketFrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.server.EventsClientSession
import com.lanlevio.basevpn.vpn.internal.ipc.server.VpnEngine
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Unix domain socket server for state broadcasting.
 *
 * Manages client connections and broadcasts state changes to all connected clients.
 *
 * **Security features:**
 * - Peer credential checking (UID verification via SO_PEERCRED)
 * - Read timeout on accepted client sockets
 *
 * Lifecycle:
 * - Start via [start].
 * - Stop via [close] or [stopAndJoin].
 * - Call [onState] from any thread to enqueue state events.
 */
class UnixEventsServer(
    private val filesDir: File,
    private val engine: VpnEngine,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val eventsDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val eventsFileName: String = "vpn_events.sock"
) : Closeable {

    /**
     * Filesystem path of the socket; it is deleted before each bind and again at stop, and
     * socketFileExists reports on it.
     */
    private val socketPath = File(filesDir, eventsFileName)
    @Volatile private var server: LocalServerSocket? = null
    /**
     * Non-null from start until performStop clears it; start treats non-null as already running,
     * and isAccepting reads it without the lock.
     */
    @Volatile private var acceptJob: Job? = null
    /**
     * onState reads this without a lock to decide whether the broadcaster can take events; null
     * sends critical states to the pending queue and drops the rest.
     */
    @Volatile private var broadcastJob: Job? = null

    // Protects lifecycle transitions of server/acceptJob/broadcastJob.
    // (Client list has its own Mutex.)
    private val startStopLock = Any()

    // Dedicated lock for client list mutations/iterations (register/broadcast/stop).
    internal val clientsMutex = Mutex()

    // Connected clients, each with its own session writer queue.
    internal val clients: MutableMap<LocalSocket, EventsClientSession> = LinkedHashMap()
    /**
     * Maps each live session job to its session id; written by the accept loop, pruned by each
     * job's completion handler and drained by performStop, hence a concurrent map.
     */
    private val clientJobs = ConcurrentHashMap<Job, Int>()
    private val clientIdSeq = AtomicInteger(0)
    /**
     * Set by closeServerSocket so the accept loop exits on the resulting accept failure instead of
     * backing off and retrying; start clears it.
     */
    private val fastCloseRequested = AtomicBoolean(false)

    @Volatile
    internal var shutdownStatus: EventsServerShutdownStatus? = null

    // === State Channel ===
    private var broadcastChannel = Channel<ByteArray>(BROADCAST_BUFFER_CAPACITY)

    // Critical state tracking for recovery
    private val lastDeliveredVersion = AtomicLong(0)
    /**
     * Holds at most PENDING_CRITICAL_STATES_CAPACITY critical states that could not be put into
     * the broadcast channel; entries leave when a matching state is later enqueued or when the cap
     * pushes out the oldest.
     */
    private val pendingCriticalStates = ConcurrentLinkedQueue<VpnState>()

    companion object {
        // Once 32 encoded events are waiting for the broadcast loop, trySend fails and onState
        // takes the overflow path.
        private const val BROADCAST_BUFFER_CAPACITY = 32
        private const val PENDING_CRITICAL_STATES_CAPACITY = 8

        // Recovery configuration
        private const val CRITICAL_STATE_MAX_RETRIES = 4
        // Critical retries wait base shl attempt capped at the max, which for the four attempts
        // gives 10, 20, 40 and 80 ms, about 150 ms in all.
        private const val OVERFLOW_RETRY_BASE_DELAY_MS = 10L
        private const val OVERFLOW_RETRY_MAX_DELAY_MS = 100L

        // Used by close and as the default stopAndJoin budget before falling back to a non-joining
        // stop.
        private const val DEFAULT_STOP_TIMEOUT_MS = 2_000L
    }

    /** Idempotent start. */
    fun start() {
        synchronized(startStopLock) {
            // A live accept job means start already ran, so repeated calls return without binding
            // a second socket.
            if (acceptJob != null) return
            fastCloseRequested.set(false)
            shutdownStatus = null
            // Session ids restart from 1 on each start.
            clientIdSeq.set(0)
            // A stale socket file left by an earlier run would make the filesystem bind fail, so
            // it is removed first.
            prepareSocketFile()
            val localServer = createServerSocket()
            server = localServer
            // accept() blocks a thread, so it runs on the IO dispatcher; it gets localServer
            // directly rather than reading the field, which closeServerSocket may null.
            acceptJob = scope.launch(Dispatchers.IO + scope.childCoroutineName("events-server/accept")) {
                acceptLoop(localServer)
            }
            // Called while already holding startStopLock, as the Locked suffix requires; a
            // broadcaster started earlier for tests is kept.
            startBroadcastLoopLocked()
        }
    }

    /**
     * @visibleForTesting
     *
     * Starts only the broadcast loop without binding a server socket. Intended for tests that need
     * [onState] to stay healthy in a controlled way.
     */
    internal fun startBroadcastingForTests() {
        synchronized(startStopLock) {
            startBroadcastLoopLocked()
        }
    }

    /**
     * @visibleForTesting
     *
     * Registers a client from an already-accepted socket without performing a handshake.
     *
     * This is intended for tests that cannot use [LocalServerSocket.accept]/SO_PEERCRED.
     */
    internal suspend fun registerClientForTests(socket: LocalSocket, channel: FrameChannel) {
        // Null name because no session coroutine exists; the session is registered and sent the
        // current state just as after a real handshake.
        registerClient(socket, channel, clientName = null)
    }

    /**
     * NonCancellable lets teardown finish even when the caller is being cancelled; the status it
     * records is what lastShutdownStatus returns.
     */
    suspend fun stopAndJoin(timeoutMs: Long = DEFAULT_STOP_TIMEOUT_MS) =
        withContext(NonCancellable) {
            val status = withTimeoutOrNull(timeoutMs) {
                performStop(joinClientJobs = true)
            } ?: run {
                logger.e("UnixEventsServer: Events stop timed out after ${timeoutMs}ms; forcing cleanup")
                // Second pass without joining client jobs, so a session stuck in blocking IO
                // cannot hold up the fallback.
                performStop(joinClientJobs = false)
            }
            shutdownStatus = status
        }

    /**
     * Immediately closes the server socket without join-heavy cleanup.
     *
     * The accept loop will observe this close and exit without backoff.
     */
    fun closeServerSocket(): Boolean {
        // Set before closing so the accept loop, which sees the close as an IOException, exits
        // instead of backing off.
        fastCloseRequested.set(true)
        // Only the server is cleared; acceptJob stays set, so start remains a no-op until
        // performStop runs.
        val serverRef = synchronized(startStopLock) {
            val current = server
            server = null
            current
        }
        // Cancelling alone does not unblock accept(); closing the socket below is what wakes it.
        acceptJob?.cancel()
        // No socket to close counts as success.
        return if (serverRef == null) {
            true
        } else {
            try {
                serverRef.close()
                true
            } catch (t: Throwable) {
                logger.e("UnixEventsServer: fast close failed: $t")
                false
            }
        }
    }

    fun isAccepting(): Boolean = acceptJob?.isActive == true

    fun lastShutdownStatus(): EventsServerShutdownStatus? = shutdownStatus

    fun socketFileExists(): Boolean = socketPath.exists()

    /** Enqueue a state update. Safe to call from any thread/coroutine. */
    fun onState(state: VpnState) {
        // Encoded once here so the broadcast loop and any retry send the same bytes to every
        // client.
        val event = RpcEvent(
            event = RpcEventType.STATE,
            payload = RpcEvent.Payload.State(state)
        )
        val jsonPayload = IPC_JSON.encodeToString(RpcEvent.serializer(), event)
        val bytes = jsonPayload.toByteArray(StandardCharsets.UTF_8)

        // If broadcaster is down, don't silently enqueue and "lose" the event.
        val job = broadcastJob
        // A null or cancelled broadcaster cannot drain the channel, so critical states are kept in
        // the pending queue instead.
        if (job == null || job.isCancelled) {
            logger.d("UnixEventsServer: Broadcaster inactive; dropping state=${state.state}")
            if (isCriticalState(state)) {
                enqueuePendingCriticalState(state)
            }
            return
        }

        // Try to send immediately (non-suspending)
        val result = broadcastChannel.trySend(bytes)

        // A successful trySend means the event is in the channel, which this code counts as
        // delivered for critical states.
        if (result.isSuccess) {
            if (isCriticalState(state)) {
                markCriticalStateDelivered(state)
            }
            return
        }

        // Channel is closed or full
        if (result.isClosed) {
            // Reached when performStop cancelled the channel after this call had already read a
            // live broadcastJob.
            logger.d("UnixEventsServer: Channel closed; dropping state=${state.state}")
            if (isCriticalState(state)) {
                enqueuePendingCriticalState(state)
            }
            return
        }

        // Channel overflow - attempt recovery with exponential backoff
        val isCritical = isCriticalState(state)
        logger.e("UnixEventsServer: Channel overflow for state=${state.state} v=${state.version} " +
                "(buffer=$BROADCAST_BUFFER_CAPACITY, critical=$isCritical). Attempting recovery...")

        // The critical state is queued as pending first, so it is remembered even if every retry
        // fails; a later success removes it.
        if (isCritical) {
            enqueuePendingCriticalState(state)
            // For critical states, use retry with increasing backoff
            scope.launch(Dispatchers.IO) {
                // Retries run in a separate coroutine so onState itself never suspends or blocks
                // its caller.
                var attempt = 0
                var delivered = false

                while (!delivered && attempt < CRITICAL_STATE_MAX_RETRIES) {
                    // Example: attempt 2 gives (1 shl 2) * 10 = 40 ms, under the 100 ms cap.
                    val backoff = minOf(
                        (1L shl attempt) * OVERFLOW_RETRY_BASE_DELAY_MS,
                        OVERFLOW_RETRY_MAX_DELAY_MS
                    )
                    delay(backoff)
                    attempt++

                    val retryResult = broadcastChannel.trySend(bytes)
                    if (retryResult.isSuccess) {
                        markCriticalStateDelivered(state)
                        logger.i("UnixEventsServer: Critical state ${state.state} delivered on retry attempt $attempt")
                        delivered = true
                    }
                }

                // After four failures the state stays in the pending queue; registerClient sends
                // engine.getState() to each new client.
                if (!delivered) {
                    logger.e("UnixEventsServer: CRITICAL STATE ${state.state} v=${state.version} FAILED after $attempt retries. " +
                            "Clients will receive it on next reconnect via snapshot.")
                }
            }
        } else {
            // Non-critical state overflow: single retry after short delay
            scope.launch(Dispatchers.IO) {
                // Non-critical states get one retry after 10 ms and are not tracked as pending.
                delay(OVERFLOW_RETRY_BASE_DELAY_MS)
                val retryResult = broadcastChannel.trySend(bytes)
                if (retryResult.isFailure) {
                    logger.d("UnixEventsServer: Non-critical state ${state.state} dropped after retry")
                }
            }
        }
    }

    /** Stops the server, blocking until shutdown completes. */
    override fun close() = runBlocking {
        // runBlocking blocks the calling thread until stopAndJoin finishes or its timeout fallback
        // returns.
        try {
            stopAndJoin(DEFAULT_STOP_TIMEOUT_MS)
        } catch (t: Throwable) {
            logger.e("UnixEventsServer: close failed: $t")
        }
    }

    /**
     * Wraps Os.dup so the failure surfaces as the IOException that createServerSocket already
     * handles.
     */
    private fun dupDescriptor(fd: FileDescriptor): FileDescriptor {
        return try {
            Os.dup(fd)
        } catch (e: ErrnoException) {
            throw IOException("Failed to duplicate events descriptor", e)
        }
    }

    private fun enqueuePendingCriticalState(state: VpnState) {
        // Offer first, then trim: with 8 queued, a ninth offer makes the size 9 and one poll drops
        // the oldest.
        pendingCriticalStates.offer(state)
        while (pendingCriticalStates.size > PENDING_CRITICAL_STATES_CAPACITY) {
            val oldest = pendingCriticalStates.poll()
            if (oldest != null) {
                logger.d("UnixEventsServer: Dropped oldest pending critical state: ${oldest.state} v=${oldest.version}")
            }
        }
    }

    /**
     * Binds a plain LocalSocket at the filesystem path, then hands a duplicate of its descriptor
     * to LocalServerSocket.
     */
    private fun createServerSocket(): LocalServerSocket {
        val local = LocalSocket()
        try {
            local.bind(LocalSocketAddress(socketPath.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM))
            val fd = local.fileDescriptor ?: throw IOException("Missing events server file descriptor")
            // The duplicate lets the original LocalSocket be closed below without closing the
            // descriptor the server now owns.
            val dup = dupDescriptor(fd)
            val serverSocket = LocalServerSocket(dup)
            local.close()
            return serverSocket
        } catch (e: ErrnoException) {
            // On failure the bound socket is closed before rethrowing; close errors are ignored so
            // the original error propagates.
            try {
                local.close()
            } catch (_: Throwable) {
            }
            throw IOException("Failed to bind events UNIX socket", e)
        } catch (e: IOException) {
            try {
                local.close()
            } catch (_: Throwable) {
            }
            throw e
        }
    }

    /**
     * Called at the end of performStop so no socket file is left for clients to connect to.
     */
    private fun deleteSocket() {
        if (socketPath.exists()) {
            val deleted = socketPath.delete()
            if (!deleted) {
                logger.e("UnixEventsServer: Failed to delete events socket")
            }
        }
    }

    private fun prepareSocketFile() {
        if (socketPath.exists()) {
            val deleted = socketPath.delete()
            if (!deleted) {
                logger.e("UnixEventsServer: Failed to delete previous events socket")
            }
        }
    }

    /**
     * Only CONNECTED and DISCONNECTED get four retries and the pending queue; every other state is
     * tried at most twice.
     */
    private fun isCriticalState(state: VpnState): Boolean {
        return state.state == ConnectionState.CONNECTED ||
            state.state == ConnectionState.DISCONNECTED
    }

    private suspend fun acceptLoop(server: LocalServerSocket) {
        logger.i("UnixEventsServer: Events server listening on ${socketPath.absolutePath}")
        // The loop exits when the scope is cancelled, a fast close was requested, or accept throws
        // CancellationException.
        while (scope.isActive && !fastCloseRequested.get()) {
            val socket: LocalSocket = try {
                server.accept()
            } catch (c: CancellationException) {
                break
            } catch (e: IOException) {
                // Back off briefly before retrying instead of spinning on a failing socket.
                if (!scope.isActive || fastCloseRequested.get()) break
                // Example: if accept keeps failing, this logs and sleeps 100 ms per attempt, about
                // ten tries a second.
                logger.e("UnixEventsServer: Accept failed; backing off: $e")
                delay(100)
                continue
            }

            // A 15 second read timeout on the client socket, so a peer that connects and never
            // sends its hello frame fails the handshake read instead of holding a session
            // indefinitely.
            socket.soTimeout = 15_000

            // Security: Verify peer credentials (UID check)
            val creds = try {
                // Kernel-reported credentials of the connecting process; any failure reading them
                // counts as a rejection.
                socket.peerCredentials
            } catch (t: Throwable) {
                null
            }

            if (creds == null) {
                logger.e("UnixEventsServer: Rejecting client - failed to get peer credentials")
                try { socket.close() } catch (_: Throwable) {}
                continue
            }

            // Only processes running under this app's own UID are served.
            if (creds.uid != Process.myUid()) {
                logger.e("UnixEventsServer: Rejecting client with uid=${creds.uid} (expected ${Process.myUid()})")
                try { socket.close() } catch (_: Throwable) {}
                continue
            }

            val sessionId = clientIdSeq.incrementAndGet()
            val sessionName = scope.childCoroutineName("events-server/session#$sessionId")
            // Each client gets its own coroutine for the handshake, so a slow peer does not block
            // accepting others.
            val job = scope.launch(Dispatchers.IO + sessionName) { handleClient(socket, sessionName.name) }
            // Tracked so performStop can cancel and optionally join sessions still running.
            clientJobs[job] = sessionId

            // Ensure we can diagnose unexpected terminations of client session jobs.
            job.invokeOnCompletion { cause ->
                clientJobs.remove(job)
                // Cancellation is the normal way sessions end at stop, so only other errors are
                // logged.
                if (cause != null && cause !is CancellationException) {
                    logger.e("UnixEventsServer: client session #$sessionId completed with error: $cause")
                }
            }
        }
    }

    private suspend fun performStop(joinClientJobs: Boolean): EventsServerShutdownStatus {
        // Read before anything changes so the status reports whether a fast close preceded this
        // stop.
        val fastClose = fastCloseRequested.get()

        // All three references are taken and cleared in one critical section, so a concurrent
        // start sees a fully stopped server and can build a new one.
        val (currentAcceptJob, currentBroadcastJob, currentServer) = synchronized(startStopLock) {
            val acceptJobRef = acceptJob
            val serverRef = server
            acceptJob = null
            server = null

            val broadcastJobRef = broadcastJob
            broadcastJob = null
            Triple(acceptJobRef, broadcastJobRef, serverRef)
        }

        try {
            // Closing first unblocks a thread parked in accept(), which cancellation alone would
            // not do, so the join below can finish.
            currentServer?.close()
        } catch (t: Throwable) {
            logger.e("UnixEventsServer: Error closing events server socket: $t")
        }

        currentAcceptJob?.cancelAndJoin()
        // Joining the broadcaster before touching the channel keeps it from reading a channel that
        // is being replaced.
        currentBroadcastJob?.cancelAndJoin()

        // Fresh broadcast channel for the next start.
        broadcastChannel.cancel()
        // The old channel is cancelled, dropping any unsent events, and a new one is ready for the
        // next startBroadcastLoopLocked, which captures whichever channel is current.
        broadcastChannel = Channel(BROADCAST_BUFFER_CAPACITY)

        // The map is copied and cleared under the mutex, then sessions and sockets are closed
        // outside it; writer-completion handlers that call dropClient then find nothing to remove.
        val snapshot = clientsMutex.withLock {
            val list = clients.toList()
            clients.clear()
            list
        }
        snapshot.forEach { (socket, session) ->
            session.close()
            try { socket.close() } catch (_: Throwable) {}
        }

        // Copied before clearing; completion handlers removing entries at the same time are
        // harmless on a concurrent map.
        val trackedClientJobs = clientJobs.keys.toList()
        clientJobs.clear()
        trackedClientJobs.forEach { it.cancel() }
        // Joins are skipped on the timeout fallback path so a stuck session cannot delay it
        // further.
        if (joinClientJobs) {
            trackedClientJobs.forEach {
                try { it.join() } catch (_: Throwable) {}
            }
        }

        deleteSocket()

        // Checked after the joins, so a true flag or a nonzero count marks work that did not
        // finish in time.
        val acceptJobActive = currentAcceptJob?.isActive == true
        val broadcastJobActive = currentBroadcastJob?.isActive == true
        val activeClientJobs = trackedClientJobs.count { it.isActive }
        val socketFileExists = socketPath.exists()
        return EventsServerShutdownStatus(
            fastClose,
            acceptJobActive,
            broadcastJobActive,
            activeClientJobs,
            socketFileExists
        )
    }

    private suspend fun handleClient(socket: LocalSocket, clientName: String) {
        // Existing buffered streams are reused; otherwise each side is wrapped with an 8 KiB
        // buffer.
        val input = socket.inputStream
        val bufferedInput = input as? BufferedInputStream
            ?: BufferedInputStream(input, 8192)
        val output = socket.outputStream
        val bufferedOutput = output as? BufferedOutputStream
            ?: BufferedOutputStream(output, 8192)

        val channel = SocketFrameChannel(bufferedInput, bufferedOutput)
        try {
            // A rejected or failed handshake closes both the frame channel and the socket, and the
            // client is never registered.
            if (!performHandshake(channel)) {
                channel.close()
                try { socket.close() } catch (_: Throwable) {}
                return
            }

            // After registration this coroutine returns; the session's own writer job carries the
            // connection from here.
            registerClient(socket, channel, clientName)
        } catch (t: Throwable) {
            logger.e("UnixEventsServer: Failed to register events client: $t")
            channel.close()
            try { socket.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Reads exactly one frame as a HelloReq and answers with a HelloResp whenever decoding
     * succeeds.
     */
    private suspend fun performHandshake(channel: FrameChannel): Boolean =
        try {
            // Runs on eventsDispatcher because the read and write block on the socket.
            withContext(eventsDispatcher) {
                val bytes = channel.read()
                val requestJson = IPC_JSON.decodeFromString(
                    HelloReq.serializer(),
                    String(bytes, StandardCharsets.UTF_8)
                )
                // Only api version 1 is accepted; any other value still gets a reply with ok
                // false, and handleClient then closes the connection.
                val ok = requestJson.api == 1
                val respJson = IPC_JSON.encodeToString(HelloResp.serializer(), HelloResp(ok))
                channel.write(respJson.toByteArray(StandardCharsets.UTF_8))
                ok
            }
        } catch (t: Throwable) {
            // Read timeouts from soTimeout, malformed JSON and IO errors all land here and count
            // as rejection.
            logger.e("UnixEventsServer: Events handshake failed: $t")
            false
        }

    /**
     * Order matters: the session is in the map before the initial state is offered, so broadcasts
     * arriving from this point on are also queued to it.
     */
    private suspend fun registerClient(socket: LocalSocket, channel: FrameChannel, clientName: String?) {
        val session = EventsClientSession(channel, scope, logger, eventsDispatcher, clientName)

        clientsMutex.withLock { clients[socket] = session }

        // Remove the client once its writer finishes.
        session.writerJob.invokeOnCompletion {
            // The completion handler cannot suspend, so removal, which needs clientsMutex, runs in
            // a new coroutine; the finished writer job is passed as except.
            scope.launch(Dispatchers.IO) {
                dropClient(socket, session.writerJob)
            }
        }

        // Send initial state to the new client.
        val currentState = engine.getState()
        // The new client gets the engine's current state as a STATE event, so it does not have to
        // wait for the next change.
        val event = RpcEvent(
            event = RpcEventType.STATE,
            payload = RpcEvent.Payload.State(currentState)
        )
        val jsonPayload = IPC_JSON.encodeToString(RpcEvent.serializer(), event)
        val bytes = jsonPayload.toByteArray(StandardCharsets.UTF_8)
        val ok = session.offer(bytes)
        // A session that refuses even its first event is removed right away.
        if (!ok) {
            dropClient(socket)
        }
    }

    /**
     * Must be called while holding startStopLock; it does nothing if a broadcaster already exists.
     */
    private fun startBroadcastLoopLocked() {
        if (broadcastJob != null) return

        // The loop reads this captured channel, so replacing broadcastChannel in performStop does
        // not redirect an old loop; the loop ends when its channel is cancelled.
        val channel = broadcastChannel
        broadcastJob = scope.launch(eventsDispatcher + scope.childCoroutineName("events-server/broadcast")) {
            for (payload in channel) {
                // Broadcast via bounded per-client queues only (no per-client coroutines here).
                val snapshot = clientsMutex.withLock { clients.toList() }
                // The client map is copied and the mutex released before offering, because
                // dropClient takes clientsMutex again and the kotlinx Mutex is not reentrant.
                for ((socket, session) in snapshot) {
                    val ok = session.offer(payload)
                    if (!ok) {
                        logger.e("UnixEventsServer: Backpressure overflow; dropping events client")
                        // A client whose bounded queue is full is disconnected instead of slowing
                        // the broadcast to every other client.
                        dropClient(socket)
                    }
                }
            }
        }
    }

    /**
     * Idempotent: the map removal decides ownership, so when the writer completion and the
     * broadcast loop both drop the same client, only the first closes the session and socket.
     */
    private suspend fun dropClient(
        socket: LocalSocket,
        except: Job? = null
    ) {
        val session = clientsMutex.withLock { clients.remove(socket) } ?: return
        session.close(except)
        try { socket.close() } catch (_: Throwable) {}
    }

    /**
     * Lock-free monotonic max: with the stored value at 5, version 7 sets it to 7, while version 3
     * fails the first comparison and leaves 5 untouched.
     */
    private fun updateLastDeliveredVersion(version: Long) {
        var current: Long
        do {
            // Rereads after a failed compareAndSet, since another thread changed the value in
            // between.
            current = lastDeliveredVersion.get()
        } while (version > current && !lastDeliveredVersion.compareAndSet(current, version))
    }

    /**
     * Remove delivered critical states from the pending queue.
     * Called after successful delivery of a critical state.
     */
    private fun removePendingCriticalStates(deliveredState: VpnState) {
        // Remove entries with the same version and state as the delivered one.
        val delivered = pendingCriticalStates.filter { pending ->
            pending.version == deliveredState.version && pending.state == deliveredState.state
        }
        // Matching entries are collected first, then removed one by one from the concurrent queue.
        for (pending in delivered) {
            pendingCriticalStates.remove(pending)
        }
    }

    /**
     * Mark a critical state as delivered and clean up any pending copies.
     */
    private fun markCriticalStateDelivered(state: VpnState) {
        val version = state.version
        // Versions of zero or below do not move the delivered mark, but matching pending entries
        // are still cleared.
        if (version > 0) {
            updateLastDeliveredVersion(version)
        }
        removePendingCriticalStates(state)
    }
}
