package com.lanlevio.basevpn.vpn.internal.ipc.common

import java.io.Closeable

/** A bidirectional channel of length-prefixed frames. */
interface FrameChannel : Closeable {
    fun write(frame: ByteArray)
    /**
     * One call yields one frame, as bounded by its length prefix.
     */
    fun read(): ByteArray
    override fun close()
}
