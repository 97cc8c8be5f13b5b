/*
 * Returns the name of the process this code runs in.
 */
package free.vpn.proxy.secure.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

fun Context.currentProcess(): String = when {
    // From API 28 the platform reports the name directly.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> Application.getProcessName()!!
    else -> {
        // Older versions search the running app processes for this pid and return an empty string
        // if none matches.
        val myPid = Process.myPid()
        getSystemService(ActivityManager::class.java)
            .runningAppProcesses
            .firstOrNull { it.pid == myPid }
            ?.processName
            .orEmpty()
    }
}
