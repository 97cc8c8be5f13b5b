package com.lanlevio.basevpn.vpn.internal.stateholder

import java.io.File

/**
 * Implementation of [RpcSocketProbe] using file existence.
 *
 * Checks whether the socket file [socketName] exists in [filesDir].
 * This won't catch cases where the file exists but server isn't listening,
 * but doesn't require connection attempts.
 */
internal class FileRpcSocketProbe(
    private val filesDir: File,
    private val socketName: String,
) : RpcSocketProbe {

    /**
     * Only file presence is checked; a leftover socket file from a dead server still reports true.
     */
    override fun exists(): Boolean {
        return File(filesDir, socketName).exists()
    }
}
