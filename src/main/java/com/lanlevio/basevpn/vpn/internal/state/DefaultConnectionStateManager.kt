/*
 * Holds the current connection state in a state flow that starts as DISCONNECTED; updateState
 * replaces it and logs the new value.
 */
package com.lanlevio.basevpn.vpn.internal.state

import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DefaultConnectionStateManager(
    private val logger: Logger,
) : ConnectionStateManager {

    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)

    override val state: StateFlow<ConnectionState>
        get() = _state.asStateFlow()

    /**
     * Setting a value equal to the current one emits nothing to collectors, yet still logs.
     */
    override fun updateState(newState: ConnectionState) {
        _state.value = newState
        logger.d("Connection state updated to $newState")
    }
}
