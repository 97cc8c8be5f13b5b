/*
 * Stateless helpers that build a fresh reader or writer for each call; readFrame takes the
 * caller's size limit, while writeFrame always caps payloads at 262144 bytes.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

object IpcCodec {
    @Throws(IOException::class)
    fun readFrame(input: InputStream, maxBytes: Int): ByteArray {
        return IpcFrameReader(input, maxBytes).readFrame()
    }

    @Throws(IOException::class)
    fun writeFrame(output: OutputStream, payload: ByteArray) {
        IpcFrameWriter(output, maxBytes = 262144).writeFrame(payload)
    }
}
