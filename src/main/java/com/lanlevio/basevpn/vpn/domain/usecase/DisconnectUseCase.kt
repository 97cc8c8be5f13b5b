/*
 * Wraps one disconnect request in a trace. It opens a new OperationTrace for the flow, reports
 * DISCONNECT_REQUESTED as started, calls controller.stop with the trace, then reports success and
 * returns the trace to the caller.
 */
package com.lanlevio.basevpn.vpn.domain.usecase

import com.lanlevio.basevpn.vpn.domain.VpnController
import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.OperationFlow
import com.lanlevio.basevpn.vpn.domain.model.OperationStage
import com.lanlevio.basevpn.vpn.domain.model.OperationTrace
import com.lanlevio.basevpn.vpn.domain.port.ObservabilityPort

@LibraryInternal
class DisconnectUseCase<T : Any>(
    private val observability: ObservabilityPort,
    private val controller: VpnController<T>,
) {
    suspend fun execute(flow: OperationFlow = OperationFlow.DISCONNECT): OperationTrace {
        val trace = observability.newTrace(flow)
        observability.stageStart(
            OperationStage.DISCONNECT_REQUESTED,
            trace,
            "disconnect requested",
            mapOf("flow" to flow.code),
        )
        // Any throwable, cancellation included, is reported as a stage error and rethrown, so
        // success is never reported for a failed stop.
        try {
            controller.stop(trace)
        } catch (e: Throwable) {
            observability.stageError(OperationStage.DISCONNECT_REQUESTED, trace, "disconnect failed", e)
            throw e
        }
        observability.stageSuccess(OperationStage.DISCONNECT_REQUESTED, trace, "disconnect completed")
        return trace
    }
}
