package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient

import kotlinx.coroutines.CoroutineScope

/**
 * Thin adapter that exposes [VpnIpcClient] through the narrow sync contract.
 */
internal class VpnStateSyncClientAdapter(
    private val delegate: VpnIpcClient
) : VpnStateSyncClient {
    /**
     * Both calls forward unchanged to VpnIpcClient; this adapter holds no state of its own.
     */
    override suspend fun state() = delegate.state()

    override fun stateEvents(scope: CoroutineScope) = delegate.stateEvents(scope)
}
