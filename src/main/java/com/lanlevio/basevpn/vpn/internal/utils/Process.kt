/*
 * Finds the name of the current process and checks whether a process with a given name is running,
 * using Android system APIs.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

internal fun Context.currentProcess(): String {
    // From Android 9, Application.getProcessName gives the name directly, without querying
    // ActivityManager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return Application.getProcessName()
    }

    // Older versions search the running processes for the entry whose pid matches this one.
    val processInfo =
        getSystemService(ActivityManager::class.java)
            .runningAppProcesses
            .firstOrNull { it.pid == Process.myPid() }
    val processName = processInfo?.processName
    // An empty string means the name could not be found; isVpnProcessName treats that as the main
    // process.
    if (processName == null) {
        return ""
    }
    return processName
}

@Suppress("Deprecation")
fun isProcessRunning(
    context: Context,
    process: String,
): Boolean {
    val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val procInfos = manager.runningAppProcesses
    return if (procInfos.isEmpty()) {
        false
    } else {
        // The match ignores case, so "App:VPN" matches "app:vpn".
        for (procInfo in procInfos) {
            if (procInfo.processName.equals(process, ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
