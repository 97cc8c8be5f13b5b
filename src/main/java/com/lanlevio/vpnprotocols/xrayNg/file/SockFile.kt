/*
 * Wraps a File as its own inline type and gives code in the same module its absolute path,
 * recomputed from the File on each read.
 */
package com.lanlevio.vpnprotocols.xrayNg.file

import java.io.File

@JvmInline
value class SockFile(
    val file: File,
) {
    internal val absolutePath: String
        get() = file.absolutePath
}
