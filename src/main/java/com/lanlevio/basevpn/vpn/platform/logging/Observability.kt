/*
 * Structured logging for VPN operations. Each attempt gets a short id, and stage lines take the
 * form "[process] [flow#id] stage: message attrs". AttemptTrace.start records the latest attempt
 * globally. PlatformObservabilityPort reuses that id for domain traces, so the platform layer and
 * the domain layer log the same attempt; when no attempt has started, a fresh id is made. Stage
 * name constants, redaction helpers and a rate limiter are also kept here.
 */
package com.lanlevio.basevpn.vpn.platform.logging

import android.content.Context
import com.lanlevio.basevpn.vpn.domain.model.OperationFlow
import com.lanlevio.basevpn.vpn.domain.model.OperationStage
import com.lanlevio.basevpn.vpn.domain.model.OperationTrace
import com.lanlevio.basevpn.vpn.domain.port.ObservabilityPort
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import java.util.UUID

enum class ObservabilityFlow(val code: String) {
    Connect("connect"),
    Disconnect("disconnect"),
    Revoke("revoke"),
    Restart("restart"),
    AlwaysOn("always_on"),
    Ipc("ipc"),
}

/**
 * The when is exhaustive, so a new flow will not compile until it is mapped here.
 */
fun ObservabilityFlow.toDomainFlow(): OperationFlow = when (this) {
    ObservabilityFlow.Connect -> OperationFlow.CONNECT
    ObservabilityFlow.Disconnect -> OperationFlow.DISCONNECT
    ObservabilityFlow.Revoke -> OperationFlow.REVOKE
    ObservabilityFlow.Restart -> OperationFlow.RESTART
    ObservabilityFlow.AlwaysOn -> OperationFlow.ALWAYS_ON
    ObservabilityFlow.Ipc -> OperationFlow.IPC
}

enum class ObservabilityLevel { DEBUG, INFO, ERROR }

enum class ObservabilityProcessKind { MAIN, VPN, UNKNOWN }

/** The kind of the current process, put in front of every stage log line. */
object ObservabilityProcessLabel {
    /**
     * Volatile so log lines written on any thread see the installed kind. It stays UNKNOWN until
     * install runs.
     */
    @Volatile
    var kind: ObservabilityProcessKind = ObservabilityProcessKind.UNKNOWN
        private set

    /**
     * The context is not used; only the kind is stored, and a later call replaces it.
     */
    fun install(context: Context, kind: ObservabilityProcessKind) {
        this.kind = kind
    }
}

/** One attempt of a flow; the latest started attempt is the current one. */
class AttemptTrace(val flow: ObservabilityFlow, val attemptId: String) {
    override fun toString() = "${flow.code}#$attemptId"

    companion object {
        @Volatile
        internal var current: AttemptTrace? = null

        /**
         * The id is the first 8 characters of a random UUID, which is its first group of hex
         * digits. The new trace becomes current and replaces any earlier trace, even one of
         * another flow.
         */
        fun start(flow: ObservabilityFlow): AttemptTrace =
            AttemptTrace(flow, UUID.randomUUID().toString().take(8)).also { current = it }
    }
}

fun currentAttemptTrace(): AttemptTrace? = AttemptTrace.current

/**
 * Stage names for the library's own flows, each prefixed with its flow code.
 */
object BaseVpnStages {
    object Connect {
        const val protocolConfigReady = "connect.protocol_config_ready"
        const val permissionChecked = "connect.permission_checked"
        const val tunConfigured = "connect.tun_configured"
        const val routesApplied = "connect.routes_applied"
    }

    object AlwaysOn {
        const val reclaim = "always_on.reclaim"
        const val systemStart = "always_on.system_start"
        const val snapshotLoaded = "always_on.snapshot_loaded"
    }

    object Ipc {
        const val readinessBegin = "ipc.readiness_begin"
        const val readinessRetry = "ipc.readiness_retry"
        const val readinessSuccess = "ipc.readiness_success"
        const val readinessTimeout = "ipc.readiness_timeout"
    }
}

/**
 * Stage names for sing-box, prefixed with singbox. and the group name.
 */
object SingBoxStages {
    object Boot {
        const val runtimePrepared = "singbox.boot.runtime_prepared"
        const val nativeStart = "singbox.boot.native_start"
        const val nativeReady = "singbox.boot.native_ready"
        const val configValidated = "singbox.boot.config_validated"
    }

    object Process {
        const val stopRequested = "singbox.process.stop_requested"
        const val stopCompleted = "singbox.process.stop_completed"
        const val stdout = "singbox.process.stdout"
    }
}

/**
 * Logs only the length of a config, never its contents. For example, a 42-character config gives
 * len=42.
 */
object ObservabilityRedaction {
    fun configSummary(config: String): String = "len=${config.length}"

    /**
     * Keeps the first 120 characters; shorter text is returned whole.
     */
    fun textSample(text: String): String = text.take(120)
}

/** Lets a message through at most once per interval. */
class LogRateLimiter(private val intervalMs: Long) {
    @Volatile
    private var lastMs = 0L

    /**
     * Synchronized so two callers within one interval cannot both pass. Because lastMs starts at
     * 0, the first call passes. With intervalMs of 1000, calls at t, t+500 and t+1000 return true,
     * false and true.
     */
    @Synchronized
    fun shouldLog(): Boolean {
        val now = System.currentTimeMillis()
        // A refused call leaves lastMs unchanged, so each window counts from the last message that
        // was let through.
        if (now - lastMs < intervalMs) return false
        lastMs = now
        return true
    }
}

/** A stage log line: the process kind, the attempt as "flow#id", the stage, the message and attributes. */
private fun line(stage: Any, trace: Any, msg: String, attrs: Map<String, Any?>) =
    "[${ObservabilityProcessLabel.kind}] [$trace] $stage: $msg" + if (attrs.isEmpty()) "" else " $attrs"

/**
 * Stage helpers add "(start)", "(ok)" or "(error: message)" to the text. Start and success log at
 * debug level; error logs at error level with the throwable.
 */
fun Logger.stageStart(stage: String, trace: AttemptTrace, msg: String, attrs: Map<String, Any?> = emptyMap()) =
    d(line(stage, trace, "$msg (start)", attrs))

fun Logger.stageSuccess(stage: String, trace: AttemptTrace, msg: String, attrs: Map<String, Any?> = emptyMap()) =
    d(line(stage, trace, "$msg (ok)", attrs))

/**
 * The text uses err.message, so an exception with no message prints as "error: null".
 */
fun Logger.stageError(
    stage: String,
    trace: AttemptTrace,
    msg: String,
    err: Throwable,
    attrs: Map<String, Any?> = emptyMap(),
) = e(line(stage, trace, "$msg (error: ${err.message})", attrs), err)

/**
 * Unlike the stage helpers, this adds no suffix. The level chooses d, i or e, and ERROR logs
 * without a throwable.
 */
fun Logger.milestone(
    level: ObservabilityLevel,
    stage: String,
    trace: AttemptTrace,
    msg: String,
    attrs: Map<String, Any?> = emptyMap(),
) = when (level) {
    ObservabilityLevel.DEBUG -> d(line(stage, trace, msg, attrs))
    ObservabilityLevel.INFO -> i(line(stage, trace, msg, attrs))
    ObservabilityLevel.ERROR -> e(line(stage, trace, msg, attrs))
}

/** Domain observability written to the library logger. */
class PlatformObservabilityPort(private val logger: Logger) : ObservabilityPort {
    /**
     * Reuses the id of the current AttemptTrace, even one of another flow, and keeps that trace
     * attached. With none started, a fresh 8-character id is used.
     */
    override fun newTrace(flow: OperationFlow): OperationTrace {
        val native = currentAttemptTrace()
        return OperationTrace(flow, native?.attemptId ?: UUID.randomUUID().toString().take(8), native)
    }

    /**
     * Builds the same line as the platform helpers, with the domain flow code and attempt id as
     * the trace.
     */
    private fun text(stage: OperationStage, trace: OperationTrace, message: String, attrs: Map<String, Any?>) =
        line(stage, "${trace.flow.code}#${trace.attemptId}", message, attrs)

    override fun stageStart(stage: OperationStage, trace: OperationTrace, message: String, attrs: Map<String, Any?>) =
        logger.d(text(stage, trace, "$message (start)", attrs))

    override fun stageSuccess(stage: OperationStage, trace: OperationTrace, message: String, attrs: Map<String, Any?>) =
        logger.d(text(stage, trace, "$message (ok)", attrs))

    override fun stageError(
        stage: OperationStage,
        trace: OperationTrace,
        message: String,
        throwable: Throwable,
        attrs: Map<String, Any?>,
    ) = logger.e(text(stage, trace, "$message (error: ${throwable.message})", attrs), throwable)

    /**
     * Plain messages go straight to the logger, without the process or trace prefix.
     */
    override fun debug(message: String) = logger.d(message)

    /**
     * A Logger that keeps the default two-argument e drops the throwable and logs only the
     * message.
     */
    override fun error(message: String, throwable: Throwable?) = logger.e(message, throwable)
}
