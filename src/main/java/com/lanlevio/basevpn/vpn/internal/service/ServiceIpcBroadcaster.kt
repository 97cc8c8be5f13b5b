/*
 * Converts a domain connection state to its platform form and records it in the connection state
 * manager. It then passes the state, the time and the message to the IPC notify callback.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.domain.model.ConnectionState
import com.lanlevio.basevpn.vpn.domain.port.IpcBroadcasterPort
import com.lanlevio.basevpn.vpn.internal.state.ConnectionStateManager
import com.lanlevio.basevpn.vpn.internal.state.toInternal

internal class ServiceIpcBroadcaster(
    private val connectionStateManager: ConnectionStateManager,
    private val notifyIpcState: (
        state: com.lanlevio.basevpn.vpn.platform.state.ConnectionState,
        timeMs: Long,
        message: String?,
    ) -> Unit,
) : IpcBroadcasterPort {

    override fun broadcast(
        state: ConnectionState,
        timeMs: Long,
        message: String?,
    ) {
        val internal = state.toInternal()
        connectionStateManager.updateState(internal)
        notifyIpcState(internal, timeMs, message)
    }
}
