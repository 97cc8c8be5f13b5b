/*
 * Client side of a local-socket RPC link that starts, stops and queries a VPN service and streams
 * its state changes. Each RPC opens a new connection to the RPC socket through the IpcConnector,
 * performs a hello handshake, writes one JSON RpcRequest frame, reads one RpcResponse frame and
 * closes. executeRpc wraps that exchange in a coroutine timeout and retries once when the failure
 * is marked retryable. stateEvents keeps a long-lived connection to a separate events socket,
 * reconnecting after failures, and pushes decoded states into a Flow. Every failure is normalized
 * by asRpcCallException into an RpcCallException with a mapped error type.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.client

import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloReq
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloResp
import com.lanlevio.basevpn.vpn.internal.ipc.common.IPC_JSON
import com.lanlevio.basevpn.vpn.internal.ipc.common.IpcConstants
import com.lanlevio.basevpn.vpn.internal.ipc.common.OkResult
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcErrorType
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcEvent
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcMethod
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcRequest
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcResponse
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.StopParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.common.orFallback
import com.lanlevio.basevpn.vpn.internal.logger.DefaultLogger
import com.lanlevio.basevpn.vpn.internal.logger.Logger

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.min
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.serialization.SerializationException

/**
 * Two attempts means at most one retry, and only when the first failure's RpcCallException is
 * retryable.
 */
private const val MAX_RPC_ATTEMPTS = 2
/**
 * connect opens at most this many times per call, so there are at most seven backoff delays
 * between the opens.
 */
private const val MAX_CONNECT_ATTEMPTS = 8
/**
 * The delay is moved by up to plus or minus 25% of the capped value.
 */
private const val JITTER_FACTOR = 0.25
/**
 * The budget covers a whole attempt: connect retries and their delays, the handshake, the write
 * and the read all count against it.
 */
private const val RPC_COROUTINE_TIMEOUT_MS = 20_000L

/**
 * filesDir is only used to build the default connector; the two file names are what is handed to
 * connector.open for the RPC and events sockets.
 */
open class VpnIpcClient(
    filesDir: File,
    private val logger: Logger = DefaultLogger(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val connector: IpcConnector = LocalSocketConnector(filesDir, ioDispatcher),
    private val rpcFileName: String = "vpn_rpc.sock",
    private val eventsFileName: String = "vpn_events.sock",
) {
    /**
     * Shared by all calls and incremented atomically, so concurrent RPCs get distinct ids starting
     * at req-1.
     */
    private val requestCounter = AtomicLong(0)

    private val rpcSocketOptions = IpcConnector.SocketOptions(
        soTimeoutMs = 15_000,
    )
    /**
     * Applies only while the events handshake runs; after it succeeds the read timeout is set to 0
     * so the stream can wait indefinitely for the next event.
     */
    private val eventsHandshakeSocketOptions = IpcConnector.SocketOptions(
        soTimeoutMs = 15_000,
    )

    /**
     * The config JSON and the optional caller context, sent as operationId, go in a START request;
     * the result is the OkResult carried by an Ok payload.
     */
    suspend fun start(
        configJson: String,
        callerContext: String? = null,
    ): OkResult {
        val request = RpcRequest(
            id = nextRequestId(),
            method = RpcMethod.START,
            payload = RpcRequest.Payload.Start(
                StartParams(
                    config = configJson,
                    operationId = callerContext,
                )
            ),
        )
        // A non-Ok payload raises IllegalStateException inside executeRpc's try, so it reaches the
        // caller as an InvalidState RpcCallException.
        return executeRpc(request) { response ->
            (response.result as? RpcResponse.ResultPayload.Ok)?.value
                ?: error("Unexpected payload type for start")
        }
    }

    /**
     * Same flow as start with a STOP request that carries only the optional operationId.
     */
    suspend fun stop(callerContext: String? = null): OkResult {
        val request = RpcRequest(
            id = nextRequestId(),
            method = RpcMethod.STOP,
            payload = RpcRequest.Payload.Stop(StopParams(operationId = callerContext)),
        )
        return executeRpc(request) { response ->
            (response.result as? RpcResponse.ResultPayload.Ok)?.value
                ?: error("Unexpected payload type for stop")
        }
    }

    /**
     * Sends STATE with no payload and expects a State result; any other payload becomes
     * InvalidState.
     */
    suspend fun state(): VpnState {
        val request = RpcRequest(
            id = nextRequestId(),
            method = RpcMethod.STATE,
            payload = RpcRequest.Payload.None,
        )
        return executeRpc(request) { response ->
            (response.result as? RpcResponse.ResultPayload.State)?.value
                ?: error("Unexpected payload type for state")
        }
    }

    /**
     * Each collection starts its own loop, launched in the given scope rather than the flow's
     * producer scope, and awaitClose cancels it when the collector stops.
     */
    @OptIn(InternalCoroutinesApi::class)
    fun stateEvents(scope: CoroutineScope): Flow<VpnState> = callbackFlow {
        val job = scope.launch(ioDispatcher) {
            // Counts consecutive failed connect calls, each of which already made up to
            // MAX_CONNECT_ATTEMPTS opens; it drives the outer backoff.
            var attempts = 0

            while (isActive) {
                val connection = try {
                    connect(
                        eventsFileName,
                        options = eventsHandshakeSocketOptions,
                    )
                } catch (expected: IOException) {
                    attempts++
                    val backoff = computeBackoff(attempts)
                    logger.e("VpnIpcClient: Events connect failed (attempt=$attempts), retrying in ${backoff.inWholeMilliseconds}ms")
                    delay(backoff.inWholeMilliseconds)
                    continue
                }
                val channel = connection.channel
                // Fecha o socket quando o job é cancelado, liberando uma leitura bloqueada.
                val cancellationHandle = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) {
                    connection.close()
                }
                // Reset once a socket opens, even before the handshake; handshake failures then
                // retry after the fixed base delay instead of a growing one.
                attempts = 0

                val handshakeOk = try {
                    performHandshake(channel)
                    true
                } catch (failure: Throwable) {
                    // asRpcCallException rethrows cancellation, so a cancel during the handshake
                    // leaves the loop instead of counting as a failed handshake.
                    val exception = asRpcCallException(failure, "events-handshake")
                    logger.e("VpnIpcClient: Events handshake failed: ${exception.message}")
                    false
                }
                if (!handshakeOk) {
                    // Disposing here keeps a new completion handler from piling up on the job for
                    // every reconnect.
                    cancellationHandle?.dispose()
                    connection.close()
                    delay(IpcConstants.CONNECT_RETRY_BASE.inWholeMilliseconds)
                    continue
                }

                connection.setSoTimeout(0)

                try {
                    while (isActive) {
                        // The read blocks until a full frame arrives; EOF and IO errors from it
                        // skip the decode try and land directly in the catches below.
                        val frame = withContext(ioDispatcher) { channel.read() }
                        val event = try {
                            IPC_JSON.decodeFromString(
                                RpcEvent.serializer(),
                                frame.toString(StandardCharsets.UTF_8),
                            )
                        } catch (failure: Throwable) {
                            // A frame that fails to decode ends this connection and forces a
                            // reconnect rather than being skipped.
                            throw asRpcCallException(failure, "events")
                        }

                        when (val payload = event.payload) {
                            is RpcEvent.Payload.State -> {
                                // trySend never suspends; if the flow's buffer is full the state
                                // is dropped, and only a closed channel stops the loop.
                                val sendResult = trySend(payload.value)
                                if (sendResult.isClosed) {
                                    logger.d("VpnIpcClient: Events stream closed by collector")
                                    // Leaves the launched job without reconnecting; the finally
                                    // block still releases the connection.
                                    return@launch
                                }
                            }
                        }
                    }
                } catch (cancellation: CancellationException) {
                    // Rethrowing lets cancellation end the outer loop instead of triggering a
                    // reconnect.
                    logger.d("VpnIpcClient: Events stream cancelled")
                    throw cancellation
                } catch (exception: RpcCallException) {
                    // When the job is no longer active, the error is usually the read failing on
                    // the socket the cancellation handler closed, so it is not logged.
                    if (isActive) {
                        logger.d("VpnIpcClient: Events stream error ${exception.error.code}: ${exception.message}")
                    }
                } catch (eof: EOFException) {
                    if (isActive) logger.d("VpnIpcClient: Events stream EOF; reconnecting")
                } catch (io: IOException) {
                    if (isActive) logger.d("VpnIpcClient: Events stream IO failure: $io")
                } finally {
                    cancellationHandle?.dispose()
                    connection.close()
                }

                // A stream that ended with an error or EOF reconnects after the fixed base delay,
                // with attempts starting from 0 again.
                delay(IpcConstants.CONNECT_RETRY_BASE.inWholeMilliseconds)
            }
        }

        // Cancelling the job fires the completion handler, which closes any open socket and
        // unblocks a pending read.
        awaitClose {
            job.cancel()
        }
    }

    /**
     * Writes HelloReq with api 1, reads exactly one HelloResp frame and fails if ok is false; it
     * must run before any other frame on the channel.
     */
    private suspend fun performHandshake(channel: FrameChannel) {
        val hello = HelloReq(api = 1)
        val payload = IPC_JSON.encodeToString(HelloReq.serializer(), hello).toByteArray(StandardCharsets.UTF_8)
        try {
            withContext(ioDispatcher) {
                channel.write(payload)
                val response = channel.read()
                val decoded = IPC_JSON.decodeFromString(HelloResp.serializer(), response.toString(StandardCharsets.UTF_8))
                if (!decoded.ok) {
                    // Thrown inside the try, so the catch below logs it and passes it through
                    // unchanged as an RpcCallException.
                    throw RpcErrorType.ProtocolViolation("Handshake rejected").toException()
                }
            }
        } catch (failure: Throwable) {
            val exception = asRpcCallException(failure, "handshake")
            logger.e("VpnIpcClient: Handshake failed: ${exception.message}")
            throw exception
        }
    }

    /**
     * Backoff exponencial com jitter (±[JITTER_FACTOR]) pra espalhar as tentativas de
     * reconexão no tempo. Limitado por CONNECT_RETRY_MAX e nunca abaixo de CONNECT_RETRY_BASE.
     */
    private fun computeBackoff(attempt: Int): Duration {
        val baseMs = IpcConstants.CONNECT_RETRY_BASE.inWholeMilliseconds
        // Callers pass attempt 1 or higher: attempt 1 gives base, attempt 4 gives base times 8,
        // and the shift never exceeds 30.
        val exponentialMs = baseMs * (1L shl (attempt - 1).coerceAtMost(30))
        val cappedMs = min(exponentialMs, IpcConstants.CONNECT_RETRY_MAX.inWholeMilliseconds)
        val jitterRange = (cappedMs * JITTER_FACTOR).toLong()
        val jitteredMs = cappedMs + if (jitterRange > 0) {
            // The upper bound is exclusive, hence the +1; a capped value of 1000 ms gives a range
            // of 250 and a result between 750 and 1250 ms.
            Random.nextLong(-jitterRange, jitterRange + 1)
        } else {
            0L
        }
        // At attempt 1 a negative jitter is floored at base, so the first delay lies between base
        // and 1.25 times base.
        return jitteredMs.coerceAtLeast(baseMs).milliseconds
    }

    private suspend fun connect(fileName: String, options: IpcConnector.SocketOptions): IpcConnector.Connection {
        var attempt = 0
        var lastException: IOException? = null
        // Only IOException is retried; any other exception, including cancellation during delay,
        // propagates at once.
        while (attempt < MAX_CONNECT_ATTEMPTS) {
            attempt++
            try {
                return connector.open(fileName, options)
            } catch (failure: IOException) {
                lastException = failure
                // No delay after the last failed open; the loop breaks and the last IOException is
                // thrown.
                if (attempt >= MAX_CONNECT_ATTEMPTS) {
                    break
                }
                val backoff = computeBackoff(attempt)
                logger.e("VpnIpcClient: Failed to connect to $fileName (attempt=$attempt), retrying in ${backoff.inWholeMilliseconds}ms")
                delay(backoff.inWholeMilliseconds)
            }
        }
        throw lastException ?: IOException("Unable to connect to $fileName")
    }

    private suspend fun <T> executeRpc(
        request: RpcRequest,
        extractor: (RpcResponse) -> T,
    ): T {
        var attempts = 0
        var lastError: RpcCallException? = null
        while (attempts < MAX_RPC_ATTEMPTS) {
            attempts++
            try {
                // The timeout is checked only at suspension points, and the blocking reads and
                // writes are bounded by the socket timeout instead.
                return withTimeout(RPC_COROUTINE_TIMEOUT_MS) {
                    withRpcConnection { channel ->
                        sendRequest(channel, request)
                        val response = readResponse(channel)
                        val error = response.error
                        if (error != null) {
                            throw RpcCallException(error)
                        }
                        extractor(response)
                    }
                }
            } catch (timeout: TimeoutCancellationException) {
                val timeoutException = RpcErrorType.Timeout(
                    "RPC ${request.method} timed out after ${RPC_COROUTINE_TIMEOUT_MS}ms"
                ).toException(
                    cause = timeout,
                )
                logger.e("VpnIpcClient: ${timeoutException.message}")
                throw timeoutException
            } catch (failure: Throwable) {
                val exception = asRpcCallException(failure, "rpc")
                lastError = exception
                // A retry opens a new connection and repeats the handshake, reusing the same
                // request id.
                if (!exception.retryable || attempts >= MAX_RPC_ATTEMPTS) {
                    throw exception
                }
                logger.e("VpnIpcClient: RPC ${request.method} retrying attempt=$attempts due to ${exception.message}")
            }
        }
        // The last attempt always returns or throws inside the loop, so this line runs only if
        // MAX_RPC_ATTEMPTS were below 1.
        throw lastError ?: RpcErrorType.Generic(message = "RPC failed").toException()
    }

    /**
     * Produces req-1, req-2 and so on for the life of this client.
     */
    private fun nextRequestId(): String = "req-${requestCounter.incrementAndGet()}"

    private suspend fun connect(fileName: String): IpcConnector.Connection = connect(
        fileName = fileName,
        options = rpcSocketOptions,
    )

    /**
     * One connection per RPC, closed in finally whether the block returns, fails or is cancelled.
     */
    private suspend fun <T> withRpcConnection(block: suspend (FrameChannel) -> T): T {
        val connection = connect(rpcFileName)
        val channel = connection.channel
        try {
            performHandshake(channel)
            return block(channel)
        } finally {
            connection.close()
        }
    }

    private suspend fun sendRequest(channel: FrameChannel, request: RpcRequest) {
        // The request becomes UTF-8 JSON and is written as one frame.
        val frame = IPC_JSON.encodeToString(RpcRequest.serializer(), request).toByteArray(StandardCharsets.UTF_8)
        withContext(ioDispatcher) {
            channel.write(frame)
        }
    }

    private suspend fun readResponse(channel: FrameChannel): RpcResponse {
        // EOF and IO failures from the read propagate raw and are mapped by executeRpc; only
        // decode failures are mapped here.
        val frame = withContext(ioDispatcher) { channel.read() }
        return try {
            IPC_JSON.decodeFromString(
                RpcResponse.serializer(),
                frame.toString(StandardCharsets.UTF_8),
            )
        } catch (failure: Throwable) {
            throw asRpcCallException(failure, "response")
        }
    }

    /**
     * Branch order matters: InterruptedIOException and EOFException come before the IOException
     * branch they belong to, and SerializationException is an IllegalArgumentException in
     * kotlinx.serialization.
     */
    internal fun asRpcCallException(throwable: Throwable, operation: String): RpcCallException {
        // This type is the same class as kotlinx's CancellationException on the JVM, so coroutine
        // cancellation, including timeouts, is never wrapped.
        if (throwable is CancellationException) throw throwable
        return when (throwable) {
            is RpcCallException -> throwable
            is InterruptedIOException -> RpcErrorType.Timeout(message = "Timeout during $operation").toException(
                cause = throwable,
            )

            is EOFException -> RpcErrorType.ProtocolViolation(message = "Unexpected EOF during $operation").toException(
                retryable = true,
                cause = throwable,
            )

            is IllegalStateException -> RpcErrorType.InvalidState(
                message = throwable.message.orFallback("Invalid state during $operation")
            ).toException(
                cause = throwable,
            )

            is SerializationException, is IllegalArgumentException -> RpcErrorType.ProtocolViolation(
                message = throwable.message.orFallback("Invalid $operation payload")
            ).toException(
                cause = throwable,
            )

            is IOException -> RpcErrorType.Generic(
                message = throwable.message.orFallback("IO error during $operation")
            ).toException(
                cause = throwable,
            )

            else -> RpcErrorType.Internal(
                message = throwable.message.orFallback("$operation failed")
            ).toException(
                cause = throwable,
            )
        }
    }
}
