/*
 * Wraps a File in an inline value class, so it has its own type at compile time but is usually
 * stored as the bare File at runtime.
 */
package com.lanlevio.vpnprotocols.xrayNg.file

import java.io.File

@JvmInline
value class FilesDir(
    val file: File,
)
