/*
 * Unrelated stand-alone helpers with no shared state; each reads only its arguments or the Context
 * it is given.
 */
package free.vpn.proxy.secure.utils

import android.app.ActivityManager
import android.content.Context
import android.util.Base64

// The ASCII id zero-padded to 32 bytes, URL-safe and without padding.
fun getDeviceIdForXUDPBaseKey(): String {
    // 32 bytes encode to 43 characters, because the padding is dropped.
    return Base64.encodeToString(
        "android_id".toByteArray().copyOf(32),
        Base64.URL_SAFE or Base64.NO_PADDING
    )
}

fun isProcessRunning(context: Context, process: String): Boolean {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val procInfos = activityManager.runningAppProcesses
    // The name match ignores case.
    return procInfos.any { it.processName.equals(process, true) }
}

fun List<String>.takeRandom(
    count: Int
): List<String> {
    val result = mutableListOf<String>()
    // Fewer than count distinct items: takes them all.
    val target = minOf(count, distinct().size)
    // Draws until target distinct items are collected and redraws on repeats, so [a, a, b] with
    // count 3 gives a and b in random order.
    while (result.size != target) {
        val item = random()
        if (item !in result) {
            result.add(item)
        }
    }
    return result
}

fun userAssetPath(ctx: Context): String {
    // Falls back to an app-private directory when the external files directory is unavailable.
    return ctx.getExternalFilesDir(DIR_ASSETS)?.absolutePath ?: ctx.getDir(
        DIR_ASSETS,
        Context.MODE_PRIVATE
    ).absolutePath
}

private const val DIR_ASSETS = "assets"
