/*
 * Queues byte frames and writes them to a FrameChannel from one writer coroutine, so callers
 * enqueue without blocking on IO. offer feeds a 64-slot queue that the writer drains in order.
 * close runs its body once: it closes the queue so the writer finishes the buffered frames, waits
 * for the writer unless the writer asked, then closes the channel. When the writer ends, for any
 * reason, it starts close on its own.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.server

import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EventsClientSession(
    private val channel: FrameChannel,
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val sessionName: String? = null,
) {

    private val closed = AtomicBoolean(false)
    private val closeMutex = Mutex()
    private val outbound = Channel<ByteArray>(capacity = 64)

    val writerJob: Job = scope.launch(ioDispatcher + writerCoroutineName()) {
        // Captured so the finally block can name the writer as requester, which stops close() from
        // joining its own job.
        val requester = coroutineContext[Job]
        try {
            for (frame in outbound) {
                channel.write(frame)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: IOException) {
            logger.e("EventsClientSession: Events writer IO failure: $t")
        } finally {
            // Close from a separate coroutine, passing the writer's own Job so close() does not join it.
            scope.launch(NonCancellable) { close(requester) }
        }
    }.also { job ->
        job.invokeOnCompletion {
            scope.launch(NonCancellable) { close(writerJob) }
        }
    }

    private fun writerCoroutineName(): CoroutineName {
        val sessionName = sessionName
        if (sessionName != null && !sessionName.isBlank()) {
            return CoroutineName("$sessionName/writer")
        }
        return scope.childCoroutineName("events-session/writer")
    }

    suspend fun close(requester: Job? = null) {
        // Only the first caller goes on; later calls return at once, even before the channel is
        // closed.
        if (!closed.compareAndSet(false, true)) return
        // Ends the writer's loop once buffered frames are written and makes any later offer fail.
        outbound.close()
        closeMutex.withLock {
            // Waiting for the writer is skipped when the writer itself requested the close.
            if (writerJob != requester) {
                writerJob.join()
            }
            channel.close()
        }
    }

    fun offer(frame: ByteArray): Boolean {
        // Never suspends: returns false and drops the frame when 64 frames are already waiting or
        // the queue is closed.
        return !outbound.trySend(frame).isFailure
    }
}
