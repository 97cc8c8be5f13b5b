package com.lanlevio.basevpn.vpn.internal.ipc.common

import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason
import com.lanlevio.basevpn.vpn.domain.model.VpnStateSnapshot
import com.lanlevio.basevpn.vpn.internal.state.toDomain
import com.lanlevio.basevpn.vpn.internal.state.toInternal

/**
 * The disconnect reason string goes through DisconnectReason.fromIpcStringOrNull, while every
 * field other than state is copied as it is.
 */
internal fun VpnState.toDomain(): VpnStateSnapshot = VpnStateSnapshot(
    state = state.toDomain(),
    sinceMs = sinceMs,
    sessionId = sessionId,
    version = version,
    disconnectReason = DisconnectReason.fromIpcStringOrNull(disconnectReason),
    alwaysOn = alwaysOn,
    lockdownEnabled = lockdownEnabled,
    startedBySystem = startedBySystem,
    alwaysOnAllowed = alwaysOnAllowed,
    startBlockedReason = startBlockedReason
)

/**
 * The disconnect reason is sent as its name property, and a null reason stays null.
 */
internal fun VpnStateSnapshot.toIpc(): VpnState = VpnState(
    state = state.toInternal(),
    sinceMs = sinceMs,
    sessionId = sessionId,
    version = version,
    alwaysOn = alwaysOn,
    lockdownEnabled = lockdownEnabled,
    startedBySystem = startedBySystem,
    alwaysOnAllowed = alwaysOnAllowed,
    startBlockedReason = startBlockedReason,
    disconnectReason = disconnectReason?.name
)
