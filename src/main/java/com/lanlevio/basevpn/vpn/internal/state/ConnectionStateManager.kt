/*
 * Holds the platform connection state as a StateFlow and accepts new values.
 */
package com.lanlevio.basevpn.vpn.internal.state

import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import kotlinx.coroutines.flow.StateFlow

interface ConnectionStateManager {
    val state: StateFlow<ConnectionState>
    fun updateState(newState: ConnectionState)
}
