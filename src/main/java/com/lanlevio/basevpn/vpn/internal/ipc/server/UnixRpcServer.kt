/*
 * Serves RPC requests over a UNIX domain socket bound to a file in the app's files directory. Only
 * clients whose peer uid matches this process's uid are accepted. start() binds the socket and
 * launches an accept coroutine. Each accepted client gets its own IO coroutine that runs an
 * RpcSession over a SocketFrameChannel backed by the engine. stopAndJoin() and close() close the
 * socket, cancel the accept and client jobs, delete the socket file and record a
 * RpcServerShutdownStatus. closeServerSocket() is a quicker path that only sets a flag, cancels
 * accepting and closes the socket.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.server

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.system.ErrnoException
import android.system.Os

import com.lanlevio.basevpn.vpn.internal.ipc.common.SocketFrameChannel
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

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

class UnixRpcServer(
    private val filesDir: File,
    private val engine: VpnEngine,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val rpcFileName: String = "vpn_rpc.sock",
) : Closeable {
    /**
     * Resolved once, so binding, stale-file removal, deletion on stop and socketFileExists() all
     * act on the same path.
     */
    private val socketPath = File(filesDir, rpcFileName)

    @Volatile
    private var acceptJob: Job? = null
    /**
     * Each client job removes itself on completion. performStop iterates it inside
     * synchronized(clientJobs), because iterating a synchronizedSet needs the set's own lock.
     */
    private val clientJobs = Collections.synchronizedSet(mutableSetOf<Job>())
    /**
     * Used only to number session coroutine names. start() resets it, so the first session after
     * each start is #1.
     */
    private val clientIdSeq = AtomicInteger(0)
    private val startStopLock = Any()
    /**
     * Set by closeServerSocket() and cleared by start(). When accept() throws after a fast close,
     * the loop checks this flag and exits instead of backing off and retrying.
     */
    private val fastCloseRequested = java.util.concurrent.atomic.AtomicBoolean(false)

    @Volatile
    private var server: LocalServerSocket? = null

    @Volatile
    private var shutdownStatus: RpcServerShutdownStatus? = null

    private suspend fun acceptLoop(socket: LocalServerSocket) {
        logger.i("UnixRpcServer: RPC server listening on ${socketPath.absolutePath}")
        // The loop condition is checked only after accept() returns or throws, so stopping relies
        // on the socket being closed as well as on cancellation.
        while (scope.isActive && !fastCloseRequested.get()) {
            val client = try {
                socket.accept()
            } catch (e: CancellationException) {
                logger.d("UnixRpcServer: Accept loop cancelled")
                return
            } catch (e: IOException) {
                if (!scope.isActive || fastCloseRequested.get()) {
                    return
                }
                // While still running, a failed accept is logged and retried after 100 ms, so
                // repeated errors do not spin the loop.
                logger.e("UnixRpcServer: Accept failed; backing off: $e")
                delay(100)
                continue
            }

            // A blocking read on this client fails after 15000 ms without data. handleClient then
            // logs it as an IO failure and closes the client.
            client.soTimeout = 15000
            // A client whose credentials cannot be read is treated like a wrong uid: its socket is
            // closed and the loop continues.
            val peerCredentials = runCatching { client.peerCredentials }.getOrNull()
            if (peerCredentials == null) {
                logger.e("UnixRpcServer: Rejecting client - failed to get peer credentials")
                runCatching {
                    client.close()
                }
                continue
            }

            // Only clients running under this app's uid are served
            val expectedUid = android.os.Process.myUid()
            if (peerCredentials.uid != expectedUid) {
                logger.e("UnixRpcServer: Rejecting client with uid=${peerCredentials.uid} (expected $expectedUid)")
                runCatching { client.close() }
                continue
            }

            val sessionId = clientIdSeq.incrementAndGet()
            val clientJob =
                scope.launch(
                    Dispatchers.IO + scope.childCoroutineName("rpc-server/session#$sessionId"),
                ) {
                    handleClient(client)
                }
            // The job is added before the completion handler is registered. If the session has
            // already finished, invokeOnCompletion runs the handler at once, so the job is still
            // removed.
            clientJobs += clientJob
            clientJob.invokeOnCompletion {
                clientJobs.remove(clientJob)
            }
        }
    }

    /**
     * Binds a plain LocalSocket to the filesystem path, duplicates its descriptor and wraps the
     * duplicate in a LocalServerSocket, which listens on it. The original is then closed, and the
     * duplicate keeps the bound socket open. On failure the original is closed and the error is
     * rethrown as an IOException.
     */
    private fun createServerSocket(): LocalServerSocket {
        val localSocket = LocalSocket()
        return try {
            val address = LocalSocketAddress(socketPath.absolutePath, LocalSocketAddress.Namespace.FILESYSTEM)
            localSocket.bind(address)
            val descriptor =
                localSocket.fileDescriptor
                    ?: throw IOException("Missing server file descriptor")
            val duplicated = dupDescriptor(descriptor)
            LocalServerSocket(duplicated).also {
                localSocket.close()
            }
        } catch (e: ErrnoException) {
            runCatching { localSocket.close() }
            throw IOException("Failed to bind UNIX socket", e)
        } catch (e: IOException) {
            runCatching { localSocket.close() }
            throw e
        }
    }

    private fun deleteSocket() {
        if (socketPath.exists()) {
            if (!socketPath.delete()) logger.e("UnixRpcServer: Failed to delete socket file on shutdown")
        }
    }

    private fun dupDescriptor(descriptor: FileDescriptor): FileDescriptor =
        try {
            Os.dup(descriptor)
        } catch (e: ErrnoException) {
            throw IOException("Failed to duplicate file descriptor", e)
        }

    /**
     * Uses the socket streams as they are if they are already buffered; otherwise wraps them in
     * 8192-byte buffers. The channel and socket are closed in every outcome.
     */
    private suspend fun handleClient(client: LocalSocket) {
        val input =
            client.inputStream as? BufferedInputStream
                ?: BufferedInputStream(client.inputStream, 8192)
        val output =
            client.outputStream as? BufferedOutputStream
                ?: BufferedOutputStream(client.outputStream, 8192)
        val channel = SocketFrameChannel(input, output)
        val session = RpcSession(engine, logger)

        try {
            session.serve(channel)
        } catch (e: CancellationException) {
            // Rethrown so the session job ends as cancelled rather than logging cancellation as a
            // crash.
            throw e
        } catch (e: IOException) {
            logger.e("UnixRpcServer: Client io failure: $e")
        } catch (e: Throwable) {
            logger.e("UnixRpcServer: Client handler crash: $e")
        } finally {
            runCatching { channel.close() }
            runCatching { client.close() }
        }
    }

    /**
     * Takes acceptJob and server out under the start/stop lock, so a later start() sees no running
     * server. The socket is closed before the accept job is cancelled and joined. Client jobs are
     * snapshotted and cleared, then cancelled, and joined only when awaitCompletion is true. The
     * returned status is measured after the socket file has been deleted.
     */
    private suspend fun performStop(awaitCompletion: Boolean): RpcServerShutdownStatus {
        val wasFastClosed = fastCloseRequested.get()
        val currentAcceptJob: Job?
        val currentServer: LocalServerSocket?
        synchronized(startStopLock) {
            currentAcceptJob = acceptJob
            currentServer = server
            acceptJob = null
            server = null
        }

        currentServer?.run {
            runCatching { close() }.onFailure {
                logger.e("UnixRpcServer: Error closing RPC server socket: $it")
            }
        }

        currentAcceptJob?.cancelAndJoin()

        val clientsSnapshot = synchronized(clientJobs) { clientJobs.toList().also { clientJobs.clear() } }

        clientsSnapshot.forEach { it.cancel() }
        if (awaitCompletion) {
            clientsSnapshot.forEach { job ->
                try {
                    job.join()
                } catch (_: CancellationException) {
                }
            }
        }

        deleteSocket()

        val acceptJobActive = currentAcceptJob?.isActive == true
        // With awaitCompletion false, clients still unwinding from cancellation are counted here.
        // For example, 3 sessions of which 1 is still running gives activeClients = 1.
        val activeClients = clientsSnapshot.count { it.isActive }
        val socketFileStillExists = socketPath.exists()

        return RpcServerShutdownStatus(
            wasFastClosed,
            acceptJobActive,
            activeClients,
            socketFileStillExists,
        )
    }

    private fun prepareSocketFile() {
        // Removes a file left by an earlier run, since binding to a filesystem path that already
        // exists fails.
        if (socketPath.exists()) {
            if (!socketPath.delete()) {
                logger.e("UnixRpcServer: Failed to delete previous socket: ${socketPath.absolutePath}")
            }
        }
    }

    /**
     * Blocks the calling thread for up to the default 2000 ms timeout plus the forced pass.
     * Failures are logged, not thrown.
     */
    override fun close() {
        runBlocking {
            runCatching {
                stopAndJoin(DEFAULT_STOP_TIMEOUT_MS)
            }.onFailure {
                logger.e("UnixRpcServer: close failed: $it")
            }
        }
    }

    /**
     * Leaves acceptJob set. isAccepting() can stay true until the job finishes, and start()
     * returns early until stopAndJoin() clears the job. Returns true when close succeeds or there
     * was no server to close.
     */
    fun closeServerSocket(): Boolean {
        fastCloseRequested.set(true)
        val serverRef: LocalServerSocket?
        synchronized(startStopLock) {
            serverRef = server
            server = null
        }
        acceptJob?.cancel()
        return runCatching { serverRef?.close() }
            .onFailure { logger.e("UnixRpcServer: fast close failed: $it") }
            .isSuccess
    }

    fun isAccepting(): Boolean = acceptJob?.isActive == true

    fun lastShutdownStatus(): RpcServerShutdownStatus? = shutdownStatus

    fun socketFileExists(): Boolean = socketPath.exists()

    fun start() {
        synchronized(startStopLock) {
            // A second start() while a job exists does nothing. If createServerSocket() throws,
            // acceptJob stays null, so start() can be called again.
            if (acceptJob != null) return
            fastCloseRequested.set(false)
            shutdownStatus = null
            clientIdSeq.set(0)
            prepareSocketFile()
            val localServer = createServerSocket()
            server = localServer
            acceptJob =
                scope.launch(
                    Dispatchers.IO + scope.childCoroutineName("rpc-server/accept"),
                ) {
                    acceptLoop(localServer)
                }
        }
    }

    suspend fun stopAndJoin(timeoutMs: Long = DEFAULT_STOP_TIMEOUT_MS) {
        // NonCancellable lets cleanup finish even when the caller is cancelled. If the graceful
        // pass does not finish within timeoutMs (2000 ms by default), a second pass runs without
        // joining clients. Its result becomes lastShutdownStatus().
        withContext(NonCancellable) {
            val status =
                withTimeoutOrNull(timeoutMs) {
                    performStop(awaitCompletion = true)
                } ?: run {
                    logger.e("UnixRpcServer: stop timed out after ${timeoutMs}ms; forcing cleanup")
                    performStop(awaitCompletion = false)
                }
            shutdownStatus = status
        }
    }

    companion object {
        private const val DEFAULT_STOP_TIMEOUT_MS = 2_000L
    }
}
