package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/**
 * IPC surface used by state synchronization: state polling and state events.
 */
internal interface VpnStateSyncClient {
    /**
     * A one-shot poll; stateEvents gives the ongoing stream.
     */
    suspend fun state(): VpnState
    fun stateEvents(scope: CoroutineScope): Flow<VpnState>
}
