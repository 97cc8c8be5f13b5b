/*
 * Looks up a package's info through whichever PackageManager overload fits the running API level.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

internal fun PackageManager.getPackageInfoCompat(
    packageName: String,
    flags: Int,
): PackageInfo {
    // From Android 13 the int-flag overload is deprecated, so the flags are widened to long and
    // wrapped in PackageInfoFlags.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getPackageInfo(
            packageName,
            PackageManager.PackageInfoFlags.of(flags.toLong()),
        )
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
}
