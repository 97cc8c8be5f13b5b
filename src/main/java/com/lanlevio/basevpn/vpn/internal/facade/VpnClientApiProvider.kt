/*
 * Wires up the VPN client API from one set of shared parts. A single IO-dispatched local socket
 * connector serves two users. One is a readiness gate that checks the RPC socket name. The other
 * is an IPC client that uses both the RPC and events socket names. The IPC client is wrapped in a
 * delegate adapter. That adapter, the gate, the caller's scope and one shared logger are passed to
 * the service facade that is returned.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import com.lanlevio.basevpn.vpn.api.VpnClientApi
import com.lanlevio.basevpn.vpn.internal.ipc.DefaultIpcReadinessGate
import com.lanlevio.basevpn.vpn.internal.ipc.client.LocalSocketConnector
import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient
import com.lanlevio.basevpn.vpn.internal.logger.DefaultLogger
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object VpnClientApiProvider {

    @JvmStatic
    fun contractVersion(): Int = 1

    @JvmStatic
    fun create(
        filesDir: File,
        scope: CoroutineScope,
        rpcSocketName: String,
        eventsSocketName: String,
    ): VpnClientApi {
        val ioDispatcher = Dispatchers.IO
        val logger = DefaultLogger(tag = "VpnClientApi")
        // The gate and the IPC client get this same connector instance, so both reach sockets the
        // same way.
        val socketConnector = LocalSocketConnector(
            filesDir = filesDir,
            ioDispatcher = ioDispatcher
        )
        val readinessGate = DefaultIpcReadinessGate(
            connector = socketConnector,
            rpcSocketName = rpcSocketName,
            ioDispatcher = ioDispatcher,
            logger = logger,
        )
        val remoteClient = VpnIpcClientDelegate(
            VpnIpcClient(
                filesDir = filesDir,
                logger = logger,
                ioDispatcher = ioDispatcher,
                connector = socketConnector,
                rpcFileName = rpcSocketName,
                eventsFileName = eventsSocketName,
            )
        )
        return VpnServiceFacade(
            delegate = remoteClient,
            readinessGate = readinessGate,
            scope = scope,
            defaultDispatcher = ioDispatcher,
            logger = logger,
        )
    }
}
