/*
 * Drives a tunnel through start and stop and keeps the current connection state with its
 * timestamp. Each change goes through publish to the notifier and to the IPC broadcaster. A start
 * goes CONNECTING, then CONNECTED, or DISCONNECTED if the tunnel throws. A stop goes
 * DISCONNECTING, then DISCONNECTED even when the tunnel stop throws. Revoke runs a stop inside the
 * controller's own supervisor job, which onDestroy and shutdownAndJoin cancel.
 */
package com.lanlevio.basevpn.vpn.domain

import com.lanlevio.basevpn.vpn.domain.error.VpnFailure
import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.ConnectionState
import com.lanlevio.basevpn.vpn.domain.model.ControllerState
import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason
import com.lanlevio.basevpn.vpn.domain.model.OperationFlow
import com.lanlevio.basevpn.vpn.domain.model.OperationTrace
import com.lanlevio.basevpn.vpn.domain.port.ClockPort
import com.lanlevio.basevpn.vpn.domain.port.IpcBroadcasterPort
import com.lanlevio.basevpn.vpn.domain.port.LibDispatchersPort
import com.lanlevio.basevpn.vpn.domain.port.NotifierPort
import com.lanlevio.basevpn.vpn.domain.port.ObservabilityPort
import com.lanlevio.basevpn.vpn.domain.port.TunnelPort
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the tunnel and owns the connection state: every change goes to the notifier and to the IPC
 * broadcaster. After a stop the service is stopped unless a UI is bound to it.
 */
@LibraryInternal
class VpnController<T : Any>(
    private val dispatchers: LibDispatchersPort,
    private val tunnel: TunnelPort<T>,
    private val notifier: NotifierPort,
    private val broadcaster: IpcBroadcasterPort,
    private val prepareDisconnect: (DisconnectReason) -> Unit,
    private val clock: ClockPort,
    private val stopSelf: () -> Unit,
    private val isUiBound: () -> Boolean,
    scope: CoroutineScope,
    private val observability: ObservabilityPort,
) {
    /**
     * The job is a child of the caller scope's job, so cancelling the parent cancels it.
     * Cancelling this job leaves the parent running, and a failed child launched here does not
     * cancel its siblings.
     */
    val job: Job = SupervisorJob(scope.coroutineContext[Job])
    private val controllerScope = CoroutineScope(scope.coroutineContext + job)

    /**
     * Volatile so a read on any thread sees the last write. It starts as DISCONNECTED, timed at
     * construction.
     */
    @Volatile
    private var state = ControllerState(ConnectionState.DISCONNECTED, clock.nowMs())

    /**
     * The state field is set before anyone is told, so a listener that reads it sees the new
     * value. The default time is taken when the call is made.
     */
    private fun publish(newState: ConnectionState, timeMs: Long = clock.nowMs()) {
        state = ControllerState(newState, timeMs)
        notifier.onStateChanged(state)
        broadcaster.broadcast(newState, timeMs)
    }

    suspend fun start(input: T, trace: OperationTrace) {
        observability.debug("VpnController start (${trace.flow.code}#${trace.attemptId})")
        notifier.onStartRequested()
        publish(ConnectionState.CONNECTING)
        try {
            // The tunnel call runs on the io dispatcher, and the caller resumes on its own context
            // afterwards.
            withContext(dispatchers.io) { tunnel.start(input) }
        } catch (e: Throwable) {
            notifier.onError(VpnFailure.StartFailure(e))
            prepareDisconnect(DisconnectReason.CONNECTION_FAILED)
            publish(ConnectionState.DISCONNECTED)
            throw e
        }
        publish(ConnectionState.CONNECTED)
    }

    suspend fun stop(trace: OperationTrace) {
        observability.debug("VpnController stop (${trace.flow.code}#${trace.attemptId})")
        notifier.onStopRequested()
        // The reason is set before DISCONNECTING is published. Only a REVOKE flow counts as
        // revoked; every other flow counts as user requested.
        prepareDisconnect(if (trace.flow == OperationFlow.REVOKE) DisconnectReason.REVOKED else DisconnectReason.USER_REQUESTED)
        publish(ConnectionState.DISCONNECTING)
        try {
            withContext(dispatchers.io) { tunnel.stop() }
        } catch (e: Throwable) {
            notifier.onError(VpnFailure.StopFailure(e))
            throw e
        } finally {
            publish(ConnectionState.DISCONNECTED)
        }
        // A restart returns here and skips cleanup and the service stop. A failed stop never
        // reaches this line, because its error was rethrown.
        if (trace.flow == OperationFlow.RESTART) return
        notifier.onCleanup()
        // A bound UI keeps the service alive.
        if (!isUiBound()) stopSelf()
    }

    fun onRevoke() {
        // Runs in controllerScope, so onDestroy cancels a revoke that is in progress. A failure is
        // logged and not rethrown.
        controllerScope.launch {
            runCatching { stop(observability.newTrace(OperationFlow.REVOKE)) }
                .onFailure { observability.error("VpnController revoke failed", it) }
        }
    }

    /** A task removed while nothing runs and no UI is bound ends the service. */
    fun onTaskRemoved(uiBound: Boolean) {
        // Uses the last published state, so a CONNECTING, CONNECTED or DISCONNECTING state keeps
        // the service.
        if (state.state == ConnectionState.DISCONNECTED && !uiBound) stopSelf()
    }

    /** A state reported from outside the controller (e.g. by the protocol service itself). */
    fun publishExternalState(newState: ConnectionState, timeMs: Long) = publish(newState, timeMs)

    fun onDestroy() {
        // Cancels without waiting. shutdownAndJoin also waits for the children to finish.
        job.cancel()
    }

    suspend fun shutdownAndJoin() {
        job.cancelAndJoin()
    }
}
