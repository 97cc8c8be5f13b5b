/*
 * Adapts the IPC client to the remote-client interface. Start, state, state events and stop are
 * forwarded unchanged. Each override's return type is inferred from the matching IPC client
 * method.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient
import kotlinx.coroutines.CoroutineScope

/**
 * Adapter that exposes [VpnIpcClient] under the [VpnRemoteClient] interface.
 * Used only by [VpnClientApiProvider.create].
 */
internal class VpnIpcClientDelegate(
    private val delegate: VpnIpcClient,
) : VpnRemoteClient {
    override suspend fun start(config: String, operationId: String) =
        delegate.start(config, operationId)

    override suspend fun state() =
        delegate.state()

    /**
     * This method does not suspend. The caller's scope is handed straight to the IPC client.
     */
    override fun stateEvents(scope: CoroutineScope) =
        delegate.stateEvents(scope)

    override suspend fun stop(operationId: String) =
        delegate.stop(operationId)
}
