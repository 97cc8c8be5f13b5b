/*
 * Builds one semicolon-separated text describing the device from Build fields and the ANDROID_ID
 * setting, always in the same field order.
 */
package free.vpn.proxy.secure.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

fun getSystemDetail(context: Context): String {
    // Base is always the literal 1, and a null ANDROID_ID appears as the text null.
    return "Brand: " + Build.BRAND + ";DeviceID: " + Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ANDROID_ID
    ) + ";Model: " + Build.MODEL + ";ID: " + Build.ID + ";SDK: " + Build.VERSION.SDK_INT + ";Manufacture: " + Build.MANUFACTURER + ";Brand: " + Build.BRAND + ";User: " + Build.USER + ";Type: " + Build.TYPE + ";Base: " + 1 + ";Incremental: " + Build.VERSION.INCREMENTAL + ";Board: " + Build.BOARD + ";Host: " + Build.HOST + ";FingerPrint: " + Build.FINGERPRINT + ";Version Code: " + Build.VERSION.RELEASE
}
