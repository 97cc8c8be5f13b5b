/*
 * Helpers for length-prefixed frames: a read that fills the whole buffer, and conversion of a
 * frame length to and from four big-endian bytes.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import java.io.EOFException
import java.io.InputStream

/** Reads exactly [len] bytes; throws [EOFException] when the stream ends first. */
internal fun InputStream.readFully(buffer: ByteArray, offset: Int, len: Int) {
    var done = 0
    while (done < len) {
        // Short reads are allowed; the loop keeps asking for the rest until len bytes have
        // arrived.
        val n = read(buffer, offset + done, len - done)
        if (n < 0) throw EOFException("Stream ended after $done of $len bytes")
        done += n
    }
}

/** 4-byte big-endian frame length. */
internal fun encodeLength(length: Int): ByteArray =
    byteArrayOf((length ushr 24).toByte(), (length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte())

/**
 * Each byte is masked with 0xFF so a negative byte does not spread its sign bits. For example, the
 * bytes 00 00 01 02 give 258.
 */
internal fun decodeLength(header: ByteArray): Int =
    ((header[0].toInt() and 0xFF) shl 24) or ((header[1].toInt() and 0xFF) shl 16) or
        ((header[2].toInt() and 0xFF) shl 8) or (header[3].toInt() and 0xFF)
