/*
 * Converts the internal IPC VpnState into the public API VpnState by mapping the ConnectionState
 * to a public Status and copying the remaining fields.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import com.lanlevio.basevpn.vpn.api.VpnState
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState as InternalVpnState

internal class VpnStateMapper {
    fun toPublicState(internal: InternalVpnState): VpnState {
        // The when is an expression with no else branch, so adding a ConnectionState value stops
        // this from compiling until it is mapped; for example DISCONNECTING maps to
        // Status.DISCONNECTING.
        val publicStatus = when (internal.state) {
            ConnectionState.CONNECTED -> VpnState.Status.CONNECTED
            ConnectionState.CONNECTING -> VpnState.Status.CONNECTING
            ConnectionState.DISCONNECTING -> VpnState.Status.DISCONNECTING
            ConnectionState.DISCONNECTED -> VpnState.Status.DISCONNECTED
        }

        // The fields are copied one-to-one; the internal disconnectReason has no public
        // counterpart.
        return VpnState(
            status = publicStatus,
            sinceMs = internal.sinceMs,
            sessionId = internal.sessionId,
            version = internal.version,
            alwaysOn = internal.alwaysOn,
            lockdownEnabled = internal.lockdownEnabled,
            startedBySystem = internal.startedBySystem,
            alwaysOnAllowed = internal.alwaysOnAllowed,
            startBlockedReason = internal.startBlockedReason,
        )
    }
}
