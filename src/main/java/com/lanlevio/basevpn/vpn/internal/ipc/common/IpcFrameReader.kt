/*
 * Reads one length-prefixed frame: four header bytes decoded by decodeLength, then exactly that
 * many payload bytes. Negative or over-limit lengths are rejected before the payload buffer is
 * allocated.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import java.io.IOException
import java.io.InputStream

class IpcFrameReader(
    private val input: InputStream,
    private val maxBytes: Int = 262144
) {
    @Throws(IOException::class)
    fun readFrame(): ByteArray {
        require(maxBytes > 0) { "maxBytes must be positive" }
        // 4-byte length prefix
        val headerBytes = ByteArray(4)
        input.readFully(headerBytes, 0, 4)
        val length = decodeLength(headerBytes)
        if (length < 0) {
            throw IOException("Negative frame length: $length")
        }
        // Because this check runs before allocation, a header decoding to 1000000 under the
        // default limit of 262144 throws instead of allocating about a megabyte.
        if (length > maxBytes) {
            throw IOException("Frame length $length exceeds limit $maxBytes")
        }
        val payload = ByteArray(length)
        input.readFully(payload, 0, length)
        return payload
    }
}
