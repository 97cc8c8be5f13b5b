/*
 * Defines a suspending wait until IPC accepts calls, whose result is either Ready or a Timeout
 * carrying the attempt count and last error.
 */
package com.lanlevio.basevpn.vpn.internal.ipc

/**
 * IPC readiness contract: returns once IPC is ready to accept calls.
 */
internal interface IpcReadinessGate {

    sealed interface ReadyResult {
        data object Ready : ReadyResult

        data class Timeout(
            val lastError: Throwable?,
            val attempts: Int,
        ) : ReadyResult
    }

    suspend fun awaitReady(
        reason: String,
        timeoutMs: Long = DEFAULT_IPC_READY_TIMEOUT_MS,
    ): ReadyResult

    companion object {
        /**
         * Used whenever a caller of awaitReady omits timeoutMs.
         */
        const val DEFAULT_IPC_READY_TIMEOUT_MS: Long = 2_500L

        const val RETRY_AFTER_409_TIMEOUT_MS: Long = 1_500L
    }
}
