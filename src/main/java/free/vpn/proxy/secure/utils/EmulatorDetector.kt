package free.vpn.proxy.secure.utils

import android.os.Build

/** Tells an emulator by the build's fingerprint, model and product names. */
object EmulatorDetector {
    /**
     * Heuristic: any single case-sensitive match counts, so custom builds can be misjudged either
     * way.
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
}
