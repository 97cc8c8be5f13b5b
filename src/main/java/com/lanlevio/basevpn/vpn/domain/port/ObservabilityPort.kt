/*
 * Defines the tracing and diagnostics sink for the domain layer. The use cases in this package
 * open an OperationTrace with newTrace, report stageStart, and then report either stageSuccess or
 * stageError for the same stage and trace, with optional attribute maps.
 */
package com.lanlevio.basevpn.vpn.domain.port

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.OperationFlow
import com.lanlevio.basevpn.vpn.domain.model.OperationStage
import com.lanlevio.basevpn.vpn.domain.model.OperationTrace

/**
 * Domain-level observability: traces and structured diagnostics for operation stages.
 */
@LibraryInternal
interface ObservabilityPort {

    /** Opens a new trace for the given flow. */
    fun newTrace(flow: OperationFlow): OperationTrace

    fun stageStart(
        stage: OperationStage,
        trace: OperationTrace,
        message: String,
        attrs: Map<String, Any?> = emptyMap(),
    )

    fun stageSuccess(
        stage: OperationStage,
        trace: OperationTrace,
        message: String,
        attrs: Map<String, Any?> = emptyMap(),
    )

    /**
     * Requires the failure as a non-null Throwable, unlike error, whose throwable defaults to
     * null.
     */
    fun stageError(
        stage: OperationStage,
        trace: OperationTrace,
        message: String,
        throwable: Throwable,
        attrs: Map<String, Any?> = emptyMap(),
    )

    fun debug(message: String)

    fun error(message: String, throwable: Throwable? = null)
}
