package com.lanlevio.basevpn.vpn.internal.stateholder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Shared executor for cleanup operations.
 *
 * Uses a SINGLE shared executor for ALL cleanup operations:
 * - Thread name: `CommandQueue-Cleanup`
 *
 * ## Thread Lifecycle
 *
 * - Lazy-initialized on first use
 * - Never shut down explicitly
 * - Processes cleanup tasks sequentially (single thread)
 * - Daemon thread (won't prevent JVM shutdown)
 */
internal object CleanupExecutor {
    /** Lazy-initialized shared executor */
    private val executor: ExecutorService by lazy {
        // One thread means cleanup tasks run strictly in submission order and never overlap each
        // other.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "CommandQueue-Cleanup").apply {
                // Daemon so queued cleanup cannot keep the JVM alive; tasks still pending at exit
                // may never run.
                isDaemon = true
            }
        }
    }

    /**
     * Execute cleanup task on shared executor.
     */
    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
