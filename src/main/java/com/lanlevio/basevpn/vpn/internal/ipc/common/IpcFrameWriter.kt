/*
 * Writes a frame as the encodeLength header followed by the payload, rejecting payloads larger
 * than maxBytes before anything is written.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import java.io.IOException
import java.io.OutputStream

class IpcFrameWriter(
    private val output: OutputStream,
    private val maxBytes: Int = 262144
) {
    private val writeLock = Any()

    @Throws(IOException::class)
    fun writeFrame(payload: ByteArray) {
        if (payload.size > maxBytes) {
            throw IOException("Frame length ${payload.size} exceeds limit $maxBytes")
        }
        val header = encodeLength(payload.size)
        // The header, payload and flush all run under one lock, so concurrent writers on this
        // instance never interleave their frames.
        synchronized(writeLock) {
            output.write(header)
            output.write(payload)
            output.flush()
        }
    }
}
