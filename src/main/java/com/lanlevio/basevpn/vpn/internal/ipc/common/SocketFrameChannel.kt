/*
 * Adapts an input and output stream pair to FrameChannel, passing each write and read to a frame
 * writer and a frame reader built over those streams.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import java.io.InputStream
import java.io.OutputStream

internal class SocketFrameChannel(
    private val input: InputStream,
    private val output: OutputStream,
) : FrameChannel {
    private val reader = IpcFrameReader(input, 262144)
    private val writer = IpcFrameWriter(output, 262144)

    override fun write(frame: ByteArray) {
        writer.writeFrame(frame)
    }

    override fun read(): ByteArray {
        return reader.readFrame()
    }

    override fun close() {
        // Flushes before closing so buffered bytes go out; each step runs in runCatching, so a
        // failure in one step is ignored and the remaining streams still close.
        runCatching { output.flush() }
        runCatching { output.close() }
        runCatching { input.close() }
    }
}
