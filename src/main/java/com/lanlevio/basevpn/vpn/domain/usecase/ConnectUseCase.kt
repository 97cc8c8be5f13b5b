/*
 * Wraps one connect request in a trace. It opens a new OperationTrace for the flow, reports
 * CONNECT_REQUESTED as started, calls controller.start with the input and the trace, then reports
 * success and returns the trace to the caller.
 */
package com.lanlevio.basevpn.vpn.domain.usecase

import com.lanlevio.basevpn.vpn.domain.VpnController
import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.OperationFlow
import com.lanlevio.basevpn.vpn.domain.model.OperationStage
import com.lanlevio.basevpn.vpn.domain.model.OperationTrace
import com.lanlevio.basevpn.vpn.domain.port.ObservabilityPort

@LibraryInternal
class ConnectUseCase<T : Any>(
    private val observability: ObservabilityPort,
    private val controller: VpnController<T>,
) {
    suspend fun execute(
        input: T,
        flow: OperationFlow = OperationFlow.CONNECT,
    ): OperationTrace {
        val trace = observability.newTrace(flow)
        observability.stageStart(
            OperationStage.CONNECT_REQUESTED,
            trace,
            "connect requested",
            mapOf("flow" to flow.code),
        )
        // Any throwable, cancellation included, is reported as a stage error and rethrown, so
        // success is never reported for a failed start.
        try {
            controller.start(input, trace)
        } catch (e: Throwable) {
            observability.stageError(OperationStage.CONNECT_REQUESTED, trace, "connect failed", e)
            throw e
        }
        observability.stageSuccess(OperationStage.CONNECT_REQUESTED, trace, "connect completed")
        return trace
    }
}
