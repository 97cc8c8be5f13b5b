package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.CommandResult
import com.lanlevio.basevpn.vpn.api.RejectionReason
import com.lanlevio.basevpn.vpn.api.VpnConfig
import com.lanlevio.basevpn.vpn.api.VpnLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Deduplicating command queue for VPN lifecycle management.
 *
 * ## Deduplication Policy
 * - At most 1 CONNECT command in queue
 * - At most 1 DISCONNECT command in queue
 * - A new DISCONNECT cancels a pending CONNECT
 *
 * ## Thread Safety
 * All mutation operations use [Mutex]. The queue itself is backed by
 * [ArrayDeque] which is NOT thread-safe — access is always under mutex.
 * Consumer signaling uses a Channel to wake the consumer without exposing
 * the internal queue.
 *
 * ## Ordering
 * CONNECT commands are appended to the end of the queue. DISCONNECT is
 * inserted at the front and rejects a pending CONNECT with
 * [RejectionReason.CANCELLED_BY_DISCONNECT].
 *
 * ## Lifecycle
 * - [closeAndClear] — graceful shutdown (mutex-safe, suspending)
 * - [closeAndClearSync] — fast shutdown (non-suspending, cleanup scheduled if mutex is busy)
 *
 * @property logger Logger for debugging and error tracking
 *
 * @see CommandQueueConsumer For the consumer interface
 * @see RejectionReason For rejection codes
 */
class CommandQueue(
    private val logger: VpnLogger,
) : CommandQueueConsumer {
    /**
     * Sealed class hierarchy for type-safe command representation.
     *
     * Each command type carries its own result [CompletableDeferred].
     * The consumer must complete this deferred when the command is processed.
     */
    sealed class PendingCommand {

        /**
         * Command to establish VPN connection.
         *
         * @property config VPN configuration to connect with
         */
        data class Connect(
            val config: VpnConfig,
            override val result: CompletableDeferred<CommandResult>,
        ) : PendingCommand() {
            override val type: String get() = "CONNECT"
        }

        /**
         * Command to terminate VPN connection.
         *
         * Reserves the first slot in queue (before all pending CONNECTs).
         */
        data class Disconnect(
            override val result: CompletableDeferred<CommandResult>,
        ) : PendingCommand() {
            override val type: String get() = "DISCONNECT"
        }

        /**
         * Deferred result for this command.
         *
         * The consumer must complete this when the command is processed.
         */
        abstract val result: CompletableDeferred<CommandResult>

        /**
         * Human-readable command type for logging.
         *
         * @return "CONNECT" or "DISCONNECT"
         */
        abstract val type: String
    }

    /**
     * Exception thrown when the command queue is shut down during [poll].
     *
     * This exception is thrown by [poll] when [closeAndClear] or [closeAndClearSync]
     * is called while the consumer is suspended waiting for a command. This allows
     * graceful termination of the consumer loop without silent data loss.
     *
     * Indicates that the command queue was closed and the consumer should terminate gracefully.
     */
    class ShutdownException(message: String, cause: Throwable? = null) : Exception(message, cause)

    /**
     * Mutex protecting all queue operations.
     * Ensures atomic read-modify-write for deduplication policy.
     */
    private val mutex = Mutex()

    /**
     * Internal storage for pending commands.
     *
     * ## Thread Safety
     * ArrayDeque is NOT thread-safe. All access MUST be under [mutex].
     */
    private val queue = ArrayDeque<PendingCommand>()

    /**
     * Wake-up signal for the consumer.
     * Buffered with [WAKEUP_CHANNEL_CAPACITY]; the consumer re-checks the
     * queue on each wake-up.
     */
    private val commandAvailable = Channel<Unit>(WAKEUP_CHANNEL_CAPACITY)

    /**
     * Closed state flag with atomic compare-and-set semantics.
     *
     * ## Thread Safety
     * AtomicBoolean ensures that exactly one thread executes close logic,
     * preventing race conditions between concurrent [closeAndClear] and [closeAndClearSync] calls.
     *
     * ## Rationale
     * Without this, we can't differentiate between:
     * - Empty queue (no commands available temporarily)
     * - Closed queue (should exit)
     *
     * This allows [poll] to throw [ShutdownException] during shutdown.
     */
    private val isClosed = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Removes all pending commands from the queue.
     *
     * Completes all [CompletableDeferred] results with [CommandResult.Rejected]
     * to avoid deadlocks for callers awaiting command processing.
     *
     * ## Thread Safety
     * This method MUST be called under mutex (by [clear] or [closeAndClear]).
     */
    private fun clearInternal(reason: RejectionReason) {
        /**
         * Returning early skips the warning log when there is nothing to reject.
         */
        if (queue.isEmpty()) return

        logger.log(VpnLogger.Level.WARNING, TAG,
            "Clearing queue: ${queue.size} commands rejected (reason: $reason)"
        )

        /**
         * Completing every deferred lets callers awaiting results resume with Rejected instead of
         * waiting forever; complete() on an already-completed deferred has no effect.
         */
        queue.forEach { command ->
            command.result.complete(CommandResult.Rejected(reason))
        }
        /**
         * Cleared after completing so no command is lost if logging above fails midway.
         */
        queue.clear()
    }

    /**
     * Closes the queue and rejects all pending commands.
     *
     * The queue is permanently closed (cannot be reopened). Any active or future
     * polling operations will throw [ShutdownException].
     *
     * ## Thread Safety
     * Uses AtomicBoolean to guarantee exactly one thread executes cleanup logic,
     * preventing race conditions when called from multiple threads.
     *
     * @param reason Rejection reason for discarded commands
     */
    private fun closeAndClearInternal(reason: RejectionReason) {
        // Atomic check-and-set: only first thread proceeds
        if (!isClosed.compareAndSet(false, true)) {
            // Already closed, skip duplicate cleanup
            return
        }

        clearInternal(reason)
        // Closing after the clear means a consumer woken by the close finds the queue already
        // drained; receive() still returns buffered signals first, so poll() only throws once
        // those are used up.
        commandAvailable.close()

        logger.log(VpnLogger.Level.INFO, TAG, "CommandQueue closed")
    }

    /**
     * Schedules best-effort async cleanup with timeout.
     *
     * Tries to acquire mutex within [CLOSE_SYNC_BACKGROUND_TIMEOUT_MS].
     * On success, clears queue and rejects all pending commands.
     * On timeout, logs error (Deferreds may hang until the next operation).
     *
     * ## Implementation
     * Tasks are submitted to [CleanupExecutor].
     *
     * @param reason Rejection reason for discarded commands
     */
    private fun scheduleAsyncCleanup(reason: RejectionReason) {
        CleanupExecutor.execute(Runnable {
            val startTime = System.currentTimeMillis()
            var acquired = false

            // Try to acquire mutex with timeout
            while (!acquired && System.currentTimeMillis() - startTime < CLOSE_SYNC_BACKGROUND_TIMEOUT_MS) {
                // Mutex.tryLock never blocks, so this loop polls every CLOSE_SYNC_RETRY_DELAY_MS;
                // with 500 ms and 5 ms that is roughly 100 attempts before giving up.
                acquired = mutex.tryLock()
                if (!acquired) {
                    try {
                        Thread.sleep(CLOSE_SYNC_RETRY_DELAY_MS)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag for the executor thread and abandons
                        // cleanup, which then falls into the timeout log below.
                        Thread.currentThread().interrupt()
                        break
                    }
                }
            }

            // isClosed is already true, so no enqueue can add commands while this task waits;
            // clearing here only rejects what was queued before the close.
            if (acquired) {
                try {
                    clearInternal(reason)
                    logger.log(VpnLogger.Level.DEBUG, TAG,
                        "closeAndClearSync: async cleanup completed")
                } finally {
                    mutex.unlock()
                }
            } else {
                logger.log(VpnLogger.Level.ERROR, TAG,
                    "closeAndClearSync: async cleanup timeout after ${CLOSE_SYNC_BACKGROUND_TIMEOUT_MS}ms, " +
                    "some Deferreds may hang until next operation")
            }
        })
    }

    /**
     * Clears all pending commands and completes their result deferreds with [CommandResult.Rejected].
     *
     * ## Thread Safety
     * Suspending: acquires mutex, does not block caller thread.
     *
     * ## Warning
     * After calling this, queue remains functional. Use [closeAndClear] for permanent shutdown.
     *
     * @param reason Rejection reason for discarded commands
     */
    suspend fun clear(reason: RejectionReason) = mutex.withLock {
        // Unlike closeAndClear this leaves isClosed false and the channel open, so signals sent
        // for the removed commands remain buffered and poll will wake, find nothing and wait
        // again.
        clearInternal(reason)
    }

    /**
     * Permanently closes the queue and rejects all pending commands.
     *
     * After this call:
     * - Queue cannot be reopened (all enqueue operations will be rejected)
     * - Active or future [poll] operations will throw [ShutdownException]
     * - All pending [CompletableDeferred] results are completed with [CommandResult.Rejected]
     *
     * ## Thread Safety
     * Suspending: acquires mutex, does not block caller thread.
     *
     * ## Deadlock Prevention
     * Clears the queue before the wake-up channel is closed to ensure all deferreds are completed.
     * This prevents deadlocks where consumers wait forever on [CompletableDeferred.await].
     *
     * @param reason Rejection reason for discarded commands
     */
    suspend fun closeAndClear(reason: RejectionReason) = mutex.withLock {
        // Holding the mutex here means the clear cannot interleave with an enqueue that passed its
        // unlocked closed check.
        closeAndClearInternal(reason)
    }

    /**
     * Permanently closes the queue synchronously.
     *
     * Fast shutdown path (non-suspending).
     * After this call:
     * - Queue cannot be reopened (all enqueue operations will be rejected)
     * - Active or future [poll] operations will throw [ShutdownException]
     * - Queue closed immediately (isClosed = true)
     *
     * ## Cleanup
     * If the mutex is free, the queue is cleared immediately. Otherwise cleanup is
     * scheduled on [CleanupExecutor], which attempts to acquire the mutex with a
     * timeout of [CLOSE_SYNC_BACKGROUND_TIMEOUT_MS].
     *
     * ### Behavior:
     * - **On success**: Queue is cleared and all pending deferreds are rejected.
     * - **On timeout**: Cleanup is abandoned after the timeout value.
     *
     * @param reason Rejection reason for discarded commands
     */
    fun closeAndClearSync(reason: RejectionReason) {
        // Atomic check-and-set: only first thread proceeds
        if (!isClosed.compareAndSet(false, true)) {
            // Already closed, skip duplicate cleanup
            logger.log(VpnLogger.Level.DEBUG, TAG, "closeAndClearSync: already closed, skipping")
            // The first closer owns cleanup; later calls from either close path return without
            // touching the queue or channel.
            return
        }

        // Try to acquire mutex immediately
        // If mutex is busy (suspending operation in progress), schedule background cleanup
        if (mutex.tryLock()) {
            try {
                // Cleared under the lock, but the channel is closed only at the end of this
                // method, after both branches.
                clearInternal(reason)
            } finally {
                mutex.unlock()
            }
            logger.log(VpnLogger.Level.INFO, TAG, "CommandQueue closed (sync, mutex acquired immediately)")
        } else {
            // Mutex busy, schedule cleanup on background thread
            logger.log(VpnLogger.Level.DEBUG, TAG,
                "closeAndClearSync: mutex busy, scheduling async cleanup")
            // Returns at once; the deferreds of queued commands may stay incomplete until the
            // background task gets the lock or times out.
            scheduleAsyncCleanup(reason)
            logger.log(VpnLogger.Level.INFO, TAG, "CommandQueue closed (sync, async cleanup scheduled)")
        }

        // Closed after cleanup is scheduled, not after it runs: a consumer can get
        // ShutdownException while the background task is still rejecting the leftover deferreds.
        commandAvailable.close()
    }

    /**
     * Enqueues CONNECT command with deduplication check.
     *
     * ## Deduplication
     * - If another CONNECT exists → returns REJECTED(ALREADY_CONNECTING)
     * - If all conditions pass → adds to end of queue
     *
     * @param config VPN configuration for this connection
     * @return [CompletableDeferred] to await command result
     */
    suspend fun enqueueConnect(config: VpnConfig): CompletableDeferred<CommandResult> {
        // Early check without the lock
        if (isClosed.get()) {
            // Fast path without the lock: callers get an already-completed SHUTDOWN rejection, so
            // awaiting it never suspends.
            logger.log(VpnLogger.Level.DEBUG, TAG, "CONNECT rejected: queue is closed")
            return CompletableDeferred<CommandResult>().apply {
                complete(CommandResult.Rejected(RejectionReason.SHUTDOWN))
            }
        }

        val result = mutex.withLock {
            // Double-check under lock (TOCTOU protection)
            if (isClosed.get()) {
                // isClosed can flip without the mutex via closeAndClearSync, so the earlier
                // unlocked check alone could let a command enter the queue after the close-time
                // clear.
                return CompletableDeferred<CommandResult>().apply {
                    complete(CommandResult.Rejected(RejectionReason.SHUTDOWN))
                }
            }

            // Only one CONNECT may be pending; the caller gets an already-completed deferred
            // instead of a second queue entry.
            if (queue.any { it is PendingCommand.Connect }) {
                logger.log(VpnLogger.Level.DEBUG, TAG, "CONNECT rejected: already in queue")
                return CompletableDeferred<CommandResult>().apply {
                    complete(CommandResult.Rejected(RejectionReason.ALREADY_CONNECTING))
                }
            }

            val deferred = CompletableDeferred<CommandResult>()
            // CONNECT goes to the back, so a queued DISCONNECT stays ahead of it.
            queue.addLast(PendingCommand.Connect(config, deferred))
            logger.log(VpnLogger.Level.DEBUG, TAG, "CONNECT enqueued (queue size: ${queue.size})")
            deferred
        }

        // Wake up consumer (trySend does not suspend)
        commandAvailable.trySend(Unit)
        return result
    }

    /**
     * Enqueues DISCONNECT command with deduplication check.
     *
     * ## Deduplication
     * - If another DISCONNECT exists → returns REJECTED(ALREADY_DISCONNECTING)
     * - Otherwise → adds to front of queue (before all pending CONNECTs)
     *
     * ## Priority
     * DISCONNECT has highest priority: it is inserted at the front of the queue,
     * ensuring it is processed before any CONNECT commands.
     *
     * @return [CompletableDeferred] to await command result
     */
    suspend fun enqueueDisconnect(): CompletableDeferred<CommandResult> {
        // Early check without the lock
        if (isClosed.get()) {
            logger.log(VpnLogger.Level.DEBUG, TAG, "DISCONNECT rejected: queue is closed")
            return CompletableDeferred<CommandResult>().apply {
                complete(CommandResult.Rejected(RejectionReason.SHUTDOWN))
            }
        }

        val result = mutex.withLock {
            // Double-check under lock (TOCTOU protection)
            if (isClosed.get()) {
                return CompletableDeferred<CommandResult>().apply {
                    complete(CommandResult.Rejected(RejectionReason.SHUTDOWN))
                }
            }

            // Cancel pending CONNECT if exists (first match by index is O(n))
            val pendingConnectIndex = queue.indexOfFirst { it is PendingCommand.Connect }
            if (pendingConnectIndex >= 0) {
                val cancelledConnect = queue.removeAt(pendingConnectIndex)
                // The cancelled CONNECT's signal stays in the channel; poll handles the extra
                // wake-up by finding an empty queue and waiting again.
                cancelledConnect.result.complete(CommandResult.Rejected(RejectionReason.CANCELLED_BY_DISCONNECT))
                logger.log(VpnLogger.Level.INFO, TAG, "Pending CONNECT cancelled by DISCONNECT")
            }

            // Checked after cancelling any CONNECT, so a duplicate DISCONNECT still cancels a
            // CONNECT queued behind the first one.
            if (queue.any { it is PendingCommand.Disconnect }) {
                logger.log(VpnLogger.Level.DEBUG, TAG, "DISCONNECT rejected: already in queue")
                return CompletableDeferred<CommandResult>().apply {
                    complete(CommandResult.Rejected(RejectionReason.ALREADY_DISCONNECTING))
                }
            }

            val deferred = CompletableDeferred<CommandResult>()
            // Front insertion makes DISCONNECT the next command polled; with the CONNECT removed
            // above, the queue holds at most this one DISCONNECT plus nothing else.
            queue.addFirst(PendingCommand.Disconnect(deferred))
            logger.log(VpnLogger.Level.DEBUG, TAG, "DISCONNECT enqueued (queue size: ${queue.size})")
            deferred
        }

        // Wake up consumer (trySend does not suspend)
        commandAvailable.trySend(Unit)
        return result
    }

    /**
     * Polls the next command from the queue.
     *
     * Suspends via [Channel.receive] until a command is available.
     * No polling delays, no busy-waiting.
     *
     * After waking, re-checks the queue under mutex. On concurrent [clear],
     * the queue may be empty despite the signal — re-suspends to avoid
     * processing stale signals.
     *
     * @return Next command to process
     * @throws ShutdownException if queue was closed via [closeAndClear] or [closeAndClearSync]
     */
    override suspend fun poll(): PendingCommand {
        // Suspends until signaled — no polling delay
        try {
            // Each enqueue sends one signal, so a consumer waking here is owed at most one
            // command; a closed, drained channel ends the consumer loop with ShutdownException.
            commandAvailable.receive()
        } catch (e: ClosedReceiveChannelException) {
            throw ShutdownException("CommandQueue was closed during poll()", e)
        }

        // Re-check under mutex — concurrent clear may empty the queue
        while (true) {
            // removeFirstOrNull returns null on an empty queue rather than throwing, which is the
            // case after clear() or a cancelled CONNECT consumed the command the signal was sent
            // for.
            val command = mutex.withLock { queue.removeFirstOrNull() }

            if (command != null) {
                // sizeInternal reads outside the mutex, so the logged count is only an approximate
                // snapshot.
                logger.log(VpnLogger.Level.VERBOSE, TAG, "Polled ${command.type} (remaining: ${sizeInternal()})")
                return command
            }

            // Queue emptied by concurrent clear() between signal and poll
            logger.log(VpnLogger.Level.DEBUG, TAG, "Poll received signal but queue empty (concurrent clear?), waiting for next command...")
            try {
                // A stale signal was consumed with nothing to return; wait for the next one
                // instead of returning null.
                commandAvailable.receive()
            } catch (e: ClosedReceiveChannelException) {
                throw ShutdownException("CommandQueue was closed during poll()", e)
            }
        }
    }

    /**
     * Returns current queue size without acquiring the mutex.
     */
    private fun sizeInternal(): Int = queue.size

    /**
     * Returns current queue size (public API).
     * Thread-safe: acquires mutex for consistent snapshot.
     */
    suspend fun size(): Int = mutex.withLock { queue.size }

    /**
     * WAKEUP_CHANNEL_CAPACITY 64 far exceeds the two commands the queue can hold, so signals are
     * rarely dropped.
     */
    private companion object {
        const val TAG = "CommandQueue"

        /** Capacity of the wake-up channel. */
        const val WAKEUP_CHANNEL_CAPACITY = 64

        /** Cleanup thread timeout for mutex acquisition (ms) */
        const val CLOSE_SYNC_BACKGROUND_TIMEOUT_MS = 500L

        /** Delay between mutex acquisition retries in cleanup thread (ms) */
        const val CLOSE_SYNC_RETRY_DELAY_MS = 5L
    }
}
