/*
 * Checks whether the RPC peer behind a named socket is ready by opening a connection, exchanging a
 * hello handshake, sending one STATE request and reading its response, all within a caller-given
 * deadline. awaitReady loops over single attempts, and runReadinessAttempt turns each thrown
 * exception into a failure with a retryable flag. A non-retryable failure stops the loop at once,
 * while a retryable one waits a jittered delay from computeBackoffMs first. The blocking frame
 * reads run on the IO dispatcher, and cancellation from the deadline closes the connection so
 * those reads end.
 */
package com.lanlevio.basevpn.vpn.internal.ipc

import com.lanlevio.basevpn.vpn.internal.ipc.client.IpcConnector
import com.lanlevio.basevpn.vpn.internal.ipc.client.RpcCallException
import com.lanlevio.basevpn.vpn.internal.ipc.client.toException
import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloReq
import com.lanlevio.basevpn.vpn.internal.ipc.common.HelloResp
import com.lanlevio.basevpn.vpn.internal.ipc.common.IPC_JSON
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcErrorType
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcMethod
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcRequest
import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcResponse
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.logging.AttemptTrace
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityFlow
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.SerializationException

/**
 * Probes [RpcMethod.STATE] within a deadline, retrying with backoff according to the failure
 * classification; emits begin, retry and finish events on [ObservabilityFlow.Ipc].
 */
internal class DefaultIpcReadinessGate(
    private val connector: IpcConnector,
    private val rpcSocketName: String,
    private val ioDispatcher: CoroutineDispatcher,
    internal val logger: Logger,
    private val random: Random = Random.Default,
) : IpcReadinessGate {

    /**
     * Shared by every attempt and every concurrent awaitReady call, so request ids run ready-1,
     * ready-2 and so on without repeating or resetting.
     */
    private val requestCounter = AtomicLong(0L)
    private val socketOptions = IpcConnector.SocketOptions(15000)

    /**
     * One failed attempt's error plus whether awaitReady may try again; runReadinessAttempt
     * returns null instead of this on success.
     */
    internal data class AttemptFailure(
        val throwable: Throwable,
        val retryable: Boolean,
    )

    override suspend fun awaitReady(reason: String, timeoutMs: Long): IpcReadinessGate.ReadyResult {
        val trace = AttemptTrace.start(ObservabilityFlow.Ipc)
        val startNanos = System.nanoTime()
        logBegin(logger, trace, reason, timeoutMs)

        var attempts = 0
        var lastError: Throwable? = null

        // withTimeoutOrNull yields null when the deadline expires, so comparing with true maps
        // both a timeout and a non-retryable failure to false. attempts and lastError are updated
        // inside the block, so they still reflect progress after a timeout.
        val success = withTimeoutOrNull(timeoutMs) {
            attempts += 1
            var failure = runReadinessAttempt()
            while (failure != null) {
                lastError = failure.throwable
                if (!failure.retryable) {
                    return@withTimeoutOrNull false
                }
                // attempts is not yet incremented for the next try, so the first backoff uses
                // attempt 1 and gets the 25 ms base.
                val backoffMs = computeBackoffMs(attempts)
                logRetry(logger, trace, ReadinessRetryLog(reason, attempts, backoffMs, failure.throwable))
                delay(backoffMs)
                attempts += 1
                failure = runReadinessAttempt()
            }
            true
        } == true

        return finishReadiness(
            logger,
            trace,
            reason,
            ReadinessResult(
                ok = success,
                elapsedMs = elapsedMsSince(startNanos),
                attempts = attempts,
                lastError = lastError,
            ),
        )
    }

    // Exponential backoff (25 ms doubling, capped at 200 ms) with up to a quarter of it as random jitter.
    internal fun computeBackoffMs(attempt: Int): Long {
        // Any attempt above 3 already hits the 200 ms cap, so capping the exponent at 8 only keeps
        // the shift small for large counts.
        val exponent = (attempt - 1).coerceAtMost(8)
        val cappedMs = minOf((1L shl exponent) * 25L, 200L)
        val jitterMs = (cappedMs / 4L).coerceAtLeast(1L)
        // nextLong excludes its upper bound. For attempt 1: cappedMs 25, jitterMs 6, so the result
        // is 19 to 24 ms. From attempt 4 on: cappedMs 200, jitterMs 50, so the result is 150 to
        // 199 ms. The floor of 1 keeps the random range non-empty.
        return random.nextLong(0L, jitterMs) + (cappedMs - jitterMs)
    }

    private fun nextRequestId(): String = "ready-${requestCounter.incrementAndGet()}"

    /**
     * Must run before sendStateRequest on the same channel. It writes one hello frame and reads
     * exactly one reply frame, and a reply with ok false raises an exception, which ends the
     * attempt.
     */
    private fun performHandshake(channel: FrameChannel) {
        val helloReq = HelloReq(1)
        val helloReqJson = IPC_JSON.encodeToString(HelloReq.serializer(), helloReq)
        channel.write(helloReqJson.toByteArray(Charsets.UTF_8))

        val helloRespBytes = channel.read()
        val helloResp = IPC_JSON.decodeFromString(
            HelloResp.serializer(),
            helloRespBytes.toString(Charsets.UTF_8),
        )
        if (!helloResp.ok) {
            throw RpcErrorType.ProtocolViolation("Handshake rejected").toException()
        }
    }

    private fun sendStateRequest(channel: FrameChannel) {
        val request = RpcRequest(
            id = nextRequestId(),
            method = RpcMethod.STATE,
            payload = RpcRequest.Payload.None,
        )
        val requestJson = IPC_JSON.encodeToString(RpcRequest.serializer(), request)
        channel.write(requestJson.toByteArray(Charsets.UTF_8))
    }

    /**
     * A malformed reply fails here with SerializationException or IllegalArgumentException, and
     * runReadinessAttempt treats both as not retryable.
     */
    private fun readResponse(channel: FrameChannel): RpcResponse {
        val responseBytes = channel.read()
        val responseJson = responseBytes.toString(Charsets.UTF_8)
        return IPC_JSON.decodeFromString(RpcResponse.serializer(), responseJson)
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun tryRpcStateOnce() {
        connector.open(rpcSocketName, socketOptions).use { connection ->
            val channel = connection.channel
            // The deadline's cancellation closes the connection, so a blocked read ends with it.
            val closeOnCancel = currentCoroutineContext().job.invokeOnCompletion(onCancelling = true) { connection.close() }
            // Moves the blocking writes and reads off the caller's dispatcher. Disposing the
            // handler in finally unregisters it from the job, so handlers don't pile up across
            // retries.
            try { withContext(ioDispatcher) {
                performHandshake(channel)
                sendStateRequest(channel)
                val response = readResponse(channel)
                // A well-formed response that carries an error still fails the attempt, and
                // isRetryableRpc decides whether it is retried.
                response.error?.let { throw RpcCallException(it) }
            } } finally { closeOnCancel.dispose() }
        }
    }

    /**
     * FileNotFoundException, ConnectException, InterruptedIOException and EOFException are all
     * IOException subclasses, so their branches must come before the generic IOException branch.
     * CancellationException is not caught, so a deadline expiry propagates to withTimeoutOrNull
     * instead of counting as a failure.
     */
    internal suspend fun runReadinessAttempt(): AttemptFailure? {
        try {
            tryRpcStateOnce()
            return null
        } catch (err: FileNotFoundException) {
            return AttemptFailure(err, retryable = true)
        } catch (err: ConnectException) {
            return AttemptFailure(err, retryable = true)
        } catch (err: InterruptedIOException) {
            return AttemptFailure(err, retryable = true)
        } catch (err: EOFException) {
            return AttemptFailure(err, retryable = true)
        } catch (err: RpcCallException) {
            return AttemptFailure(err, retryable = isRetryableRpc(err))
        } catch (err: SerializationException) {
            return AttemptFailure(err, retryable = false)
        } catch (err: IllegalArgumentException) {
            return AttemptFailure(err, retryable = false)
        } catch (err: IOException) {
            return AttemptFailure(err, retryable = isRetryableIo(err))
        }
    }
}
