/*
 * Checks, via isProcessRunning, whether the app's "<packageName>:singBox" process, or one with a
 * given suffix, is running.
 */
package com.lanlevio.singBox.utils

import android.content.Context
import com.lanlevio.basevpn.vpn.internal.utils.isProcessRunning

fun Context.isSingBoxProcessRunning() = isSingBoxProcessRunning(
    applicationContext,
    "singBox",
)

fun isSingBoxProcessRunning(context: Context, processName: String) = isProcessRunning(
    context,
    context.packageName + ":" + processName
)
