/*
 * Converts connection state between the platform enum and the domain enum in both directions,
 * mapping each constant to the one with the same name, so a round trip returns the starting value.
 * Each mapping is a `when` expression with no else branch, so adding a constant to either enum
 * stops compiling until both functions gain a matching case.
 */
package com.lanlevio.basevpn.vpn.internal.state

import com.lanlevio.basevpn.vpn.platform.state.ConnectionState

internal fun ConnectionState.toDomain(): com.lanlevio.basevpn.vpn.domain.model.ConnectionState = when (this) {
    ConnectionState.CONNECTING -> com.lanlevio.basevpn.vpn.domain.model.ConnectionState.CONNECTING
    ConnectionState.CONNECTED -> com.lanlevio.basevpn.vpn.domain.model.ConnectionState.CONNECTED
    ConnectionState.DISCONNECTING -> com.lanlevio.basevpn.vpn.domain.model.ConnectionState.DISCONNECTING
    ConnectionState.DISCONNECTED -> com.lanlevio.basevpn.vpn.domain.model.ConnectionState.DISCONNECTED
}

internal fun com.lanlevio.basevpn.vpn.domain.model.ConnectionState.toInternal(): ConnectionState = when (this) {
    com.lanlevio.basevpn.vpn.domain.model.ConnectionState.CONNECTING -> ConnectionState.CONNECTING
    com.lanlevio.basevpn.vpn.domain.model.ConnectionState.CONNECTED -> ConnectionState.CONNECTED
    com.lanlevio.basevpn.vpn.domain.model.ConnectionState.DISCONNECTING -> ConnectionState.DISCONNECTING
    com.lanlevio.basevpn.vpn.domain.model.ConnectionState.DISCONNECTED -> ConnectionState.DISCONNECTED
}
