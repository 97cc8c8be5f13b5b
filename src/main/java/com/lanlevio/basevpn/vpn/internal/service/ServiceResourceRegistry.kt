/*
 * Collects named shutdown actions for a service and runs them once, newest first, within a shared
 * time budget. The register methods add entries under a monitor lock until closeAll sets the
 * closed flag. closeAll serializes callers with a mutex, then takes and clears the list. It runs
 * each graceful close and, if the budget expires, force-closes every entry that has no step result
 * yet. The first report is cached and returned to all later callers.
 */
package com.lanlevio.basevpn.vpn.internal.service

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class ServiceResourceRegistry(
    private val defaultTimeoutMs: Long = DEFAULT_CLOSE_TIMEOUT_MS,
) {
    internal data class Entry(
        val name: String,
        val closeGracefully: suspend () -> Unit,
        val closeForce: suspend () -> Unit
    )

    private val lock = Any()
    private val entries = ArrayList<Entry>()
    private var closed = false

    private val closeMutex = Mutex()

    @Volatile
    private var lastReport: CloseReport? = null

    fun register(name: String, close: suspend () -> Unit) {
        synchronized(lock) {
            // Once closeAll has begun, the action is dropped without running, so the caller still
            // owns the resource.
            if (closed) return
            // Plain actions have no separate forced form, so the same lambda serves both paths.
            entries += Entry(
                name = name,
                closeGracefully = close,
                closeForce = close
            )
        }
    }

    fun registerCloseable(name: String, closeable: AutoCloseable) {
        register(name) {
            closeable.close()
        }
    }

    fun registerJob(name: String, job: Job) {
        synchronized(lock) {
            if (closed) return
            entries += Entry(
                name = name,
                closeGracefully = { job.cancelAndJoin() },
                closeForce = {
                    runCatching {
                        // Cancels without joining, so the forced path returns at once, and
                        // runCatching absorbs anything cancel throws.
                        job.cancel(CancellationException("forced shutdown"))
                    }
                }
            )
        }
    }

    suspend fun closeAll(reason: String): CloseReport = closeMutex.withLock {
        // Later callers wait on the mutex and then get the first report, so no action ever runs
        // twice.
        lastReport?.let { return@withLock it }

        synchronized(lock) { closed = true }
        val toClose = synchronized(lock) {
            val snapshot = entries.toList()
            entries.clear()
            snapshot
        }.asReversed()

        // NonCancellable keeps cleanup going even if the caller's coroutine is cancelled.
        val report = withContext(NonCancellable) {
            val start = System.nanoTime()
            val steps = ArrayList<CloseStepResult>()
            val failures = ArrayList<String>()
            val forceFailed = ArrayList<String>()

            // One budget covers all graceful closes together, not each entry.
            val completed = withTimeoutOrNull(defaultTimeoutMs) {
                toClose.forEach { entry ->
                    steps += closeEntry(entry, failures)
                }
                true
            } == true

            if (!completed) {
                val finishedNames = steps.map { it.name }.toSet()
                // Matching is by name, so an entry sharing a name with a finished step is not
                // force-closed. The entry that was mid-close at timeout has no step, so it is
                // included.
                val remaining = toClose.filterNot { it.name in finishedNames }
                remaining.forEach { entry ->
                    val step = forceCloseEntry(entry, failures)
                    // unfinished lists only force steps that threw or ran past their own limit.
                    if (!step.success) forceFailed += entry.name
                    steps += step
                }
            }

            // Integer division truncates: 1_999_999 ns gives 1 ms.
            val duration = (System.nanoTime() - start) / NANOS_IN_MS
            CloseReport(
                reason = reason,
                totalDurationMs = duration,
                timedOut = steps.any { it.timedOut },
                steps = steps,
                failures = failures,
                unfinished = forceFailed
            )
        }

        lastReport = report
        report
    }

    private suspend fun closeEntry(entry: Entry, failures: MutableList<String>): CloseStepResult {
        val start = System.nanoTime()
        var error: Throwable? = null
        try {
            entry.closeGracefully()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (t: Throwable) {
            error = t
            failures += "${entry.name}:${t}"
        }
        val duration = (System.nanoTime() - start) / NANOS_IN_MS
        return CloseStepResult(
            name = entry.name,
            durationMs = duration,
            success = error == null,
            timedOut = false
        )
    }

    private suspend fun forceCloseEntry(entry: Entry, failures: MutableList<String>): CloseStepResult {
        val start = System.nanoTime()
        var error: Throwable? = null
        // Each remaining entry gets its own 200 ms limit. Three leftovers can add up to 600 ms
        // beyond the default 2000 ms.
        val completed = withTimeoutOrNull(FORCE_CLOSE_TIMEOUT_MS) {
            try {
                entry.closeForce()
            } catch (t: Throwable) {
                error = t
                failures += "${entry.name}:${t}"
            }
            true
        } == true

        // A limit hit without any thrown error still counts as a failure.
        if (!completed && error == null) {
            error = CancellationException("force close timed out")
            failures += "${entry.name}:force close timed out"
        }

        val duration = (System.nanoTime() - start) / NANOS_IN_MS
        return CloseStepResult(
            name = entry.name,
            durationMs = duration,
            success = error == null,
            timedOut = true
        )
    }

    companion object {
        private const val NANOS_IN_MS = 1_000_000L
        private const val FORCE_CLOSE_TIMEOUT_MS = 200L
        const val DEFAULT_CLOSE_TIMEOUT_MS = 2_000L
    }
}
