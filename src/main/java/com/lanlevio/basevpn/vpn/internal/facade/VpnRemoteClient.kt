package com.lanlevio.basevpn.vpn.internal.facade

import com.lanlevio.basevpn.vpn.internal.ipc.common.OkResult
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * Client contract for controlling the VPN service from the current process.
 */
internal interface VpnRemoteClient {
    /** Starts the VPN. */
    suspend fun start(config: String, operationId: String): OkResult

    /** Stops the VPN. */
    suspend fun stop(operationId: String): OkResult

    /** Requests the current VPN state. */
    suspend fun state(): VpnState

    /** Observes VPN state changes within the given scope. */
    fun stateEvents(scope: CoroutineScope): Flow<VpnState>
}
