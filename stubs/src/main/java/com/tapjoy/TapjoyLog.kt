// Stand-in for the Tapjoy SDK's logger (com.tapjoy.TapjoyLog), which TJDeviceInfo calls: writes to Logcat.
package com.tapjoy

object TapjoyLog {
    fun d(message: String?) {
        android.util.Log.d("TapjoyLog", message ?: "")
    }
}
