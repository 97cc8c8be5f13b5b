/*
 * Looks up an installed package's UID, choosing the PackageManager call by SDK level. TIRAMISU and
 * above use the flags-object overload, N and above use the int-flags getPackageUid, and older
 * levels read ApplicationInfo.uid.
 */
package com.lanlevio.singBox.service

import android.content.pm.PackageManager
import android.os.Build


internal object PackageUidResolver {
    @Throws(PackageManager.NameNotFoundException::class)
    fun resolve(
        packageManager: PackageManager,
        packageName: String,
        sdkInt: Int = Build.VERSION.SDK_INT,
    ): Int {
        return when {
            sdkInt >= Build.VERSION_CODES.TIRAMISU -> {
                // sdkInt can be overridden, so the real device level is checked again before the
                // TIRAMISU-only API is called. For example, sdkInt 33 on an API 30 device falls
                // back to getApplicationInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager
                        .getPackageUid(packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getApplicationInfo(packageName, 0).uid
                }
            }
            sdkInt >= Build.VERSION_CODES.N -> {
                @Suppress("DEPRECATION")
                packageManager.getPackageUid(packageName, 0)
            }
            else -> {
                @Suppress("DEPRECATION")
                packageManager.getApplicationInfo(packageName, 0).uid
            }
        }
    }
}
