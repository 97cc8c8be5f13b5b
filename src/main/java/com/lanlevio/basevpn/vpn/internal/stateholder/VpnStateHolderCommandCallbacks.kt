package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.CommandResult

/**
 * Collects the VpnStateHolder operations used by the command facade.
 */
internal data class VpnStateHolderCommandCallbacks(
    val isShutdown: () -> Boolean,
    val currentState: () -> com.lanlevio.basevpn.vpn.api.VpnUiState,
    val enqueueConnect: suspend (com.lanlevio.basevpn.vpn.api.VpnConfig) -> CommandResult,
    val enqueueDisconnect: suspend () -> CommandResult,
)
