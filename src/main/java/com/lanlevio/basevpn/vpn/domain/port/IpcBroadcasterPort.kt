package com.lanlevio.basevpn.vpn.domain.port

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.ConnectionState

/**
 * Port for cross-process state notifications.
 */
@LibraryInternal
interface IpcBroadcasterPort {

    /**
     * Broadcast the current connection state to all interested app components.
     *
     * @param state The new [ConnectionState] to distribute.
     * @param timeMs Time value in milliseconds sent along with the state.
     * @param message Optional human-readable message.
     */
    fun broadcast(state: ConnectionState, timeMs: Long, message: String? = null)
}
