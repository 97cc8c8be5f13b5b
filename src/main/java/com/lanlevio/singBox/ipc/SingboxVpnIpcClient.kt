/*
 * Adapts the shared IPC client to sing-box by fixing its default socket file names. Every argument
 * passes unchanged to VpnIpcClient.
 */
package com.lanlevio.singBox.ipc

import com.lanlevio.basevpn.vpn.internal.ipc.client.IpcConnector
import com.lanlevio.basevpn.vpn.internal.ipc.client.LocalSocketConnector
import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient
import com.lanlevio.basevpn.vpn.internal.logger.DefaultLogger
import com.lanlevio.basevpn.vpn.internal.logger.Logger

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class SingboxVpnIpcClient(
    filesDir: File,
    logger: Logger = DefaultLogger(),
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    connector: IpcConnector = LocalSocketConnector(filesDir, ioDispatcher),
    rpcFileName: String = "singbox_vpn_rpc.sock",
    eventsFileName: String = "singbox_vpn_events.sock",
) :
    VpnIpcClient(
        filesDir,
        logger,
        ioDispatcher,
        connector,
        rpcFileName,
        eventsFileName,
    )
