/*
 * Forwards each start and stop call, with its raw text and optional tag, straight to a
 * VpnIpcClient, so the command executor depends only on VpnCommandIpcClient.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient

/**
 * Adapts VpnIpcClient to internal command executor IPC surface.
 */
internal class VpnCommandIpcClientAdapter(
    private val client: VpnIpcClient
) : VpnCommandIpcClient {
    override suspend fun start(raw: String, tag: String?) {
        client.start(raw, tag)
    }

    override suspend fun stop(tag: String?) {
        client.stop(tag)
    }
}
