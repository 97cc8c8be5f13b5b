package com.lanlevio.basevpn.vpn.internal.ipc.server

import com.lanlevio.basevpn.vpn.internal.ipc.common.OkResult
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.StopParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState

/** What the IPC servers drive: RPC start/stop/state and the state stream for the events socket. */
interface VpnEngine {
    suspend fun start(params: StartParams): OkResult
    suspend fun stop(params: StopParams): OkResult
    fun getState(): VpnState
    fun notifyState(state: VpnState)
    /**
     * Single listener: in RealVpnEngine, a later call replaces the earlier one.
     */
    fun setStateListener(listener: (VpnState) -> Unit)
    fun clearStateListener()
}
