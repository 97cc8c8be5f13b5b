/*
 * Abstracts opening a framed IPC connection by address; the options overload and setSoTimeout do
 * nothing with their settings by default, so implementations override them to apply timeouts.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.client

import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import java.io.Closeable
import java.io.IOException

interface IpcConnector {
    interface Connection : Closeable {
        val channel: FrameChannel

        @Throws(IOException::class)
        fun setSoTimeout(timeoutMs: Int) {}
    }

    data class SocketOptions(val soTimeoutMs: Int)

    suspend fun open(address: String): Connection

    suspend fun open(address: String, options: SocketOptions): Connection {
        return open(address)
    }
}
