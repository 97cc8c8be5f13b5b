/*
 * Runs start and stop calls on the remote VPN client, with a readiness check first and at most one
 * retry. Each call first waits on the readiness gate, and a gate timeout becomes a Timeout error.
 * The RPC then runs once. If it fails with code 409, the executor waits up to 1.5 s for readiness
 * again and tries once more. Every failure inside the call passes through one mapping step. That
 * step rethrows cancellation, keeps errors that are already typed, and turns RPC codes into VPN
 * errors.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import com.lanlevio.basevpn.vpn.api.VpnClientException
import com.lanlevio.basevpn.vpn.api.VpnError
import com.lanlevio.basevpn.vpn.internal.ipc.IpcReadinessGate
import com.lanlevio.basevpn.vpn.internal.ipc.client.RpcCallException
import com.lanlevio.basevpn.vpn.internal.ipc.common.OkResult
import java.util.concurrent.CancellationException

/**
 * Executes remote RPC operations with readiness gating and retry rules.
 */
internal class VpnClientRpcExecutor(
    private val client: VpnRemoteClient,
    private val readinessGate: IpcReadinessGate,
) {

    object RpcCodes {
        const val INTERNAL = 500
        const val INVALID_STATE = 409
        const val TIMEOUT = 408
        const val PROTOCOL_VIOLATION = 400
        const val UNAUTHORIZED = 401
    }

    suspend fun start(config: String, operationId: String) {
        executeWithRetry("connect", "Start rejected by VPN process") {
            client.start(config, operationId)
        }
    }

    suspend fun stop(operationId: String) {
        executeWithRetry("disconnect", "Stop rejected by VPN process") {
            client.stop(operationId)
        }
    }

    private suspend fun executeWithRetry(
        operation: String,
        errorMessage: String,
        block: suspend () -> OkResult,
    ) {
        // This wait sits outside the try block, so its timeout exception leaves without being
        // mapped.
        awaitReadyOrThrow(operation)
        try {
            val result = runCatching { block() }
                .getOrElse { error ->
                    val rpcError = (error as? RpcCallException)?.error
                    // Only code 409 gets a retry. Every other failure is rethrown to the outer
                    // catch, including a non-RPC exception where rpcError is null.
                    if (rpcError?.code != RpcCodes.INVALID_STATE) throw error
                    val shutdownReady = readinessGate.awaitReady(
                        reason = "retry-after-409",
                        timeoutMs = 1_500L,
                    )
                    // A second readiness timeout is reported as InvalidState, not Timeout, because
                    // after a 409 the process is treated as shutting down.
                    if (shutdownReady is IpcReadinessGate.ReadyResult.Timeout) {
                        throw VpnClientException(
                            VpnError.InvalidState(message = "VPN process is shutting down"),
                            shutdownReady.lastError,
                        )
                    }
                    // This is the last attempt. If it throws again, even with another 409, the
                    // exception goes to the outer catch and is mapped there.
                    block()
                }

            // A reply that arrives but has ok set to false is also reported as InvalidState, using
            // the message given for that operation.
            if (!result.ok) {
                throw VpnClientException(
                    VpnError.InvalidState(message = errorMessage)
                )
            }
        } catch (e: Throwable) {
            throw mapToException(e)
        }
    }

    private suspend fun awaitReadyOrThrow(operation: String) {
        when (val ready = readinessGate.awaitReady(operation)) {
            is IpcReadinessGate.ReadyResult.Ready -> Unit
            is IpcReadinessGate.ReadyResult.Timeout -> {
                throw VpnClientException(
                    VpnError.Timeout(message = "IPC not ready: $operation"),
                    ready.lastError,
                )
            }
        }
    }

    private fun mapToException(e: Throwable): VpnClientException {
        // Cancellation is rethrown as is, so coroutine cancellation is never wrapped as a VPN
        // error.
        if (e is CancellationException) throw e
        // An error already typed here (invalid state after a 409 or an ok false reply) keeps its type.
        if (e is VpnClientException) return e

        val vpnError = if (e is RpcCallException) e.toVpnError() else VpnError.Internal(
            message = e.message ?: "Unexpected failure"
        )
        return VpnClientException(vpnError, e)
    }

    /**
     * Example: code 401 becomes AuthFailed with the server's message. An unlisted code such as 503
     * becomes Generic and keeps 503 as its code.
     */
    private fun RpcCallException.toVpnError(): VpnError = when (error.code) {
        RpcCodes.TIMEOUT -> VpnError.Timeout(message = error.message)
        RpcCodes.PROTOCOL_VIOLATION -> VpnError.ProtocolViolation(message = error.message)
        RpcCodes.INVALID_STATE -> VpnError.InvalidState(message = error.message)
        RpcCodes.UNAUTHORIZED -> VpnError.AuthFailed(message = error.message)
        RpcCodes.INTERNAL -> VpnError.Internal(message = error.message)
        else -> VpnError.Generic(message = error.message, code = error.code)
    }
}
