/*
 * Serves the engine contract inside the VPN service. Start and stop run the service callbacks and
 * report success once those return. State reports pass through a metadata machine, and only the
 * changes it reports reach the single listener. The two prepare methods feed the machine before an
 * operation, so later states carry the right operation id or disconnect reason.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.server

import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason
import com.lanlevio.basevpn.vpn.domain.state.VpnStateMetadataMachine
import com.lanlevio.basevpn.vpn.internal.ipc.common.OkResult
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.StopParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.common.toDomain
import com.lanlevio.basevpn.vpn.internal.ipc.common.toIpc
import com.lanlevio.basevpn.vpn.internal.state.toDomain
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState

/**
 * Engine of the service: RPC calls go to the service callbacks; states pass through the metadata
 * machine (version, session id, disconnect reason) before reaching the listener.
 */
internal class RealVpnEngine(
    private val startVpn: suspend (StartParams) -> Unit,
    private val stopVpn: suspend () -> Unit,
    fetchCurrentState: () -> ConnectionState,
    timeProvider: () -> Long,
) : VpnEngine {
    /**
     * The machine is seeded once, at construction, from the state fetched at that moment.
     */
    private val machine = VpnStateMetadataMachine(fetchCurrentState().toDomain(), timeProvider)

    /**
     * Volatile so a listener set or cleared on one thread is seen by notifyState on another.
     */
    @Volatile
    private var listener: ((VpnState) -> Unit)? = null

    fun prepareStartOperation(operationId: String?) = machine.onStartOperation(operationId)

    fun prepareDisconnectWithReason(reason: DisconnectReason) = machine.onDisconnectWithReason(reason)

    override suspend fun start(params: StartParams): OkResult {
        // If the callback throws, the exception goes to the caller; OkResult(true) is returned
        // only after the callback completes.
        startVpn(params)
        return OkResult(true)
    }

    override suspend fun stop(params: StopParams): OkResult {
        stopVpn()
        return OkResult(true)
    }

    /**
     * Reads the machine's current state, not the fetch callback.
     */
    override fun getState(): VpnState = machine.current().toIpc()

    override fun notifyState(state: VpnState) {
        // A null from the machine means nothing changed, so the listener is not called. With no
        // listener set, a change is still recorded in the machine.
        val changed = machine.onStateUpdate(state.toDomain()) ?: return
        listener?.invoke(changed.toIpc())
    }

    override fun setStateListener(listener: (VpnState) -> Unit) {
        this.listener = listener
    }

    override fun clearStateListener() {
        listener = null
    }
}
