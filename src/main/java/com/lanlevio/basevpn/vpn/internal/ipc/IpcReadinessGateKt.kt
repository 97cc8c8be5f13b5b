/*
 * Shared helpers for IPC readiness waits: they log each stage against one AttemptTrace, decide
 * which failures merit another attempt, and turn a ReadinessResult into an
 * IpcReadinessGate.ReadyResult. logBegin records the start with the reason and timeout, logRetry
 * records each backoff at DEBUG level, and finishReadiness records success or timeout and builds
 * the result. Error details reach the logs only through toSanitizedCause, which cuts non-RPC
 * causes to 200 characters.
 */
@file:JvmName("IpcReadinessGateKt")

package com.lanlevio.basevpn.vpn.internal.ipc

import com.lanlevio.basevpn.vpn.internal.ipc.client.RpcCallException
import com.lanlevio.basevpn.vpn.internal.ipc.common.orFallback
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.logging.AttemptTrace
import com.lanlevio.basevpn.vpn.platform.logging.BaseVpnStages
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityLevel
import com.lanlevio.basevpn.vpn.platform.logging.milestone
import com.lanlevio.basevpn.vpn.platform.logging.stageError
import com.lanlevio.basevpn.vpn.platform.logging.stageStart
import com.lanlevio.basevpn.vpn.platform.logging.stageSuccess

import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException

private const val SANITIZED_CAUSE_MAX_LEN: Int = 200

/** Milliseconds elapsed since a [System.nanoTime] start value, never negative. */
internal fun elapsedMsSince(startNanos: Long): Long =
    ((System.nanoTime() - startNanos) / 1_000_000L).coerceAtLeast(0L)

/**
 * Maps ok to Ready and anything else to Timeout, and logs reason, elapsedMs and attempts in both
 * cases.
 */
internal fun finishReadiness(
    logger: Logger,
    trace: AttemptTrace,
    reason: String,
    result: ReadinessResult,
): IpcReadinessGate.ReadyResult {
    return if (result.ok) {
        logger.stageSuccess(
            stage = BaseVpnStages.Ipc.readinessSuccess,
            trace = trace,
            msg = "ipc ready",
            mapOf(
                "reason" to reason,
                "elapsedMs" to result.elapsedMs,
                "attempts" to result.attempts,
            ),
        )
        IpcReadinessGate.ReadyResult.Ready
    } else {
        // The new IOException is used only for logging when no error was recorded; the returned
        // Timeout still carries the original lastError, which may be null.
        val err = result.lastError ?: IOException("IPC readiness timeout")
        logger.stageError(
            stage = BaseVpnStages.Ipc.readinessTimeout,
            trace = trace,
            msg = "ipc readiness timeout",
            err = err,
            mapOf(
                "reason" to reason,
                "elapsedMs" to result.elapsedMs,
                "attempts" to result.attempts,
                "lastError" to err.toSanitizedCause(),
            ),
        )
        IpcReadinessGate.ReadyResult.Timeout(
            lastError = result.lastError,
            attempts = result.attempts,
        )
    }
}

/**
 * A null message counts as empty and never matches. Both markers match case-insensitively, so
 * "connect: econnrefused" returns true.
 */
private fun isConnectionRefusedMessage(s: String?): Boolean = (s ?: "").contains("ECONNREFUSED", ignoreCase = true) ||
    s.orEmpty().contains("Connection refused", ignoreCase = true)

/**
 * Codes 409 and 408 are retried whatever the cause. Code 400 is retried only with an EOFException
 * cause, and code 100 only for the three listed causes, so code 100 with an EOFException cause
 * returns false.
 */
internal fun isRetryableRpc(e: RpcCallException): Boolean = when {
    e.error.code == 409 || e.error.code == 408 -> true

    e.error.code == 400 && e.cause is EOFException -> true

    e.error.code == 100 -> {
        e.cause is FileNotFoundException || e.cause is ConnectException || e.cause is InterruptedIOException
    }

    else -> false
}

/**
 * Looks only one level deep: at the messages of e and of its direct cause, and at the type of the
 * cause, never at the type of e itself. For example, a bare ConnectException with message
 * "timeout" and no cause returns false, while an IOException wrapping it returns true.
 */
internal fun isRetryableIo(e: IOException): Boolean {
    val msgLooksLikeRefused = isConnectionRefusedMessage(e.message) || isConnectionRefusedMessage(e.cause?.message)
    val causeRetryable = when (e.cause) {
        is FileNotFoundException -> true
        is ConnectException -> true
        is InterruptedIOException -> true
        is EOFException -> true
        else -> false
    }
    return msgLooksLikeRefused || causeRetryable
}

/**
 * RPC errors show their code and message without truncation; any other error becomes
 * SimpleName:message, cut to SANITIZED_CAUSE_MAX_LEN characters.
 */
private fun Throwable.toSanitizedCause(): String = when (this) {
    is RpcCallException -> {
        "RpcCallException(code=${error.code}, msg=${error.message.orFallback("-")})"
    }
    else -> {
        "${this::class.java.simpleName}:${message.orFallback("-")}".take(SANITIZED_CAUSE_MAX_LEN)
    }
}

internal fun logBegin(
    logger: Logger,
    trace: AttemptTrace,
    reason: String,
    timeoutMs: Long,
) {
    logger.stageStart(
        stage = BaseVpnStages.Ipc.readinessBegin,
        trace = trace,
        msg = "ipc readiness",
        mapOf(
            "reason" to reason,
            "timeoutMs" to timeoutMs,
        ),
    )
}

/**
 * Logged at DEBUG level, and its cause is sanitized the same way as the timeout's lastError.
 */
internal fun logRetry(
    logger: Logger,
    trace: AttemptTrace,
    log: ReadinessRetryLog,
) {
    logger.milestone(
        level = ObservabilityLevel.DEBUG,
        stage = BaseVpnStages.Ipc.readinessRetry,
        trace = trace,
        msg = "ipc readiness retry",
        mapOf(
            "reason" to log.reason,
            "attempt" to log.attempt,
            "backoffMs" to log.backoffMs,
            "cause" to log.error.toSanitizedCause(),
        ),
    )
}
