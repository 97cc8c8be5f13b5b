package com.lanlevio.singBox.utils

import android.content.Context
import com.lanlevio.basevpn.vpn.platform.process.isProcessRunning

/**
 * The process name is appended after the package name and a colon, so this matches a service
 * declared in its own ":singBox" process.
 */
fun Context.isSingBoxProcessRunning() = isSingBoxProcessRunning(
    applicationContext,
    "singBox",
)

fun isSingBoxProcessRunning(context: Context, processName: String) = context.isProcessRunning(
    context.packageName + ":" + processName
)
