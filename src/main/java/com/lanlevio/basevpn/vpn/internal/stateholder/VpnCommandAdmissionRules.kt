/*
 * Decides whether a connect or disconnect command is refused, returning a RejectionReason, or null
 * to admit it. Shutdown is checked first, so it wins over any state-based reason. A command is
 * refused when the state already is, or is moving to, the command's target; for example,
 * disconnect while Connecting returns null.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.RejectionReason
import com.lanlevio.basevpn.vpn.api.VpnUiState

internal object VpnCommandAdmissionRules {
    fun connectRejectionReason(shuttingDown: Boolean, currentState: VpnUiState): RejectionReason? =
        when {
            shuttingDown -> RejectionReason.SHUTDOWN
            currentState is VpnUiState.Connecting -> RejectionReason.ALREADY_CONNECTING
            currentState is VpnUiState.Connected -> RejectionReason.ALREADY_CONNECTED
            else -> null
        }

    fun disconnectRejectionReason(shuttingDown: Boolean, currentState: VpnUiState): RejectionReason? =
        when {
            shuttingDown -> RejectionReason.SHUTDOWN
            currentState is VpnUiState.Disconnected -> RejectionReason.ALREADY_DISCONNECTED
            currentState is VpnUiState.Disconnecting -> RejectionReason.ALREADY_DISCONNECTING
            else -> null
        }
}
