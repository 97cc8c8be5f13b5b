/*
 * Connects to a filesystem-namespace local socket named by a path under filesDir and wraps it in a
 * frame channel. open(address) delegates to the options overload with a 15-second timeout. That
 * overload checks that the socket file exists, connects on the IO dispatcher, sets the timeout,
 * and builds a SocketFrameChannel over buffered streams. The returned connection owns both the
 * channel and the socket and closes them in that order.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.client

import android.net.LocalSocket
import android.net.LocalSocketAddress
import com.lanlevio.basevpn.vpn.internal.ipc.common.FrameChannel
import com.lanlevio.basevpn.vpn.internal.ipc.common.SocketFrameChannel
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalSocketConnector(
    private val filesDir: File,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : IpcConnector {
    override suspend fun open(address: String): IpcConnector.Connection {
        return open(address, IpcConnector.SocketOptions(soTimeoutMs = 15_000))
    }

    override suspend fun open(address: String, options: IpcConnector.SocketOptions): IpcConnector.Connection {
        val socket = LocalSocket()
        val file = File(filesDir, address)
        // The existence check fails fast with FileNotFoundException, naming the directory, before
        // any connect is attempted.
        if (!file.exists()) {
            throw FileNotFoundException("Socket $address not found at ${filesDir.absolutePath}")
        }
        val addr = LocalSocketAddress(
            file.absolutePath,
            LocalSocketAddress.Namespace.FILESYSTEM
        )
        // connect blocks, so it runs on the IO dispatcher instead of the caller's thread; a failed
        // connect closes the socket.
        withContext(ioDispatcher) {
            try {
                socket.connect(addr)
            } catch (e: IOException) {
                runCatching { socket.close() }
                throw e
            }
        }
        // The timeout is set only after a successful connect and bounds each blocking read on the
        // socket's input stream, so a silent peer makes a frame read fail instead of waiting
        // forever.
        socket.soTimeout = options.soTimeoutMs
        val inputStream = socket.inputStream.buffered()
        val outputStream = socket.outputStream.buffered()
        val channel = SocketFrameChannel(inputStream, outputStream)
        return object : IpcConnector.Connection {
            override val channel: FrameChannel = channel

            override fun close() {
                channel.close()
                // The channel is closed before the socket, and any error from closing the socket
                // is swallowed.
                runCatching { socket.close() }
            }

            @Throws(IOException::class)
            override fun setSoTimeout(timeoutMs: Int) {
                socket.soTimeout = timeoutMs
            }
        }
    }
}
