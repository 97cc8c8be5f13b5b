/*
 * Same wrapper pattern as SockFile: a distinct inline type over a File, with a module-internal
 * absolute path recomputed from the File on every access.
 */
package com.lanlevio.vpnprotocols.xrayNg.file

import java.io.File

@JvmInline
value class Tun2SocksFile(
    val file: File,
) {
    internal val absolutePath: String
        get() = file.absolutePath
}
