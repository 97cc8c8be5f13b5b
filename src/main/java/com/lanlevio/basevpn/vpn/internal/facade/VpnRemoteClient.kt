package com.lanlevio.basevpn.vpn.internal.facade

import vl.c0

import yl.j_2

/**
 * Client contract for controlling the VPN service from the current process.
 */
interface VpnRemoteClient {
    /** Starts the VPN. */
    suspend fun start(id: String, command: String? = null): RemoteResponse

    /** Stops the VPN. */
    suspend fun stop(id: String? = null): RemoteResponse

    /** Requests the current VPN state. */
    suspend fun state(): RemoteResponse?

    /** Observes VPN state changes within the given scope. */
    fun stateEvents(scope: c0): j_2<RemoteResponse?>
}
