/*
 * Decides whether the current process hosts the VPN service by comparing its name with the process
 * declared for that service in the manifest. When no service process is known, it compares against
 * a fixed set of legacy suffixes instead. isCurrentProcessVpn gathers the current name, the
 * package name and the resolved service process, then passes them to the pure comparison in
 * isVpnProcessName.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import android.app.Service
import android.content.Context
import android.content.pm.PackageManager

private val LEGACY_VPN_PROCESS_NAMES =
    setOf(
        "singBox",
        "openvpn",
        "xrayNg",
        "sstp",
    )

internal fun Context.isCurrentProcessVpn(
    vpnServiceClass: Class<out Service>? = null,
): Boolean {
    return isVpnProcessName(
        currentProcessName = currentProcess(),
        mainProcessName = applicationContext.packageName,
        serviceProcessName = resolveServiceProcessName(this, vpnServiceClass),
    )
}

internal fun Context.isCurrentProcessWithName(processName: String): Boolean {
    // Expects a bare suffix: for package "com.a" and name "vpn", it matches "com.a:vpn".
    return currentProcess() == "$packageName:$processName"
}

internal fun Context.isMainProcess(): Boolean {
    return currentProcess() == applicationContext.packageName
}

internal fun isVpnProcessName(
    currentProcessName: String,
    mainProcessName: String,
    serviceProcessName: String?,
): Boolean {
    // An empty name from currentProcess counts as main, so an unknown process is never reported as
    // VPN.
    val isMainProcess = currentProcessName.isEmpty() || currentProcessName == mainProcessName
    val isDeclaredVpnProcess = serviceProcessName != null && currentProcessName == serviceProcessName
    val isLegacyVpnProcess =
        LEGACY_VPN_PROCESS_NAMES.any { processSuffix ->
            currentProcessName == "$mainProcessName:$processSuffix"
        }

    // Legacy names apply only when serviceProcessName is null, so "pkg:openvpn" counts with null
    // but not with "pkg:vpn". A service in the main process resolves to the package name and
    // therefore always yields false.
    return !isMainProcess &&
        (
            isDeclaredVpnProcess ||
                (serviceProcessName == null && isLegacyVpnProcess)
        )
}

private fun resolveServiceProcessName(
    context: Context,
    vpnServiceClass: Class<out Service>?,
): String? {
    if (vpnServiceClass == null) {
        return null
    }

    // Lookup failures become null, which leads to a null result and the legacy-name fallback.
    val packageInfo =
        runCatching {
            context.packageManager.getPackageInfoCompat(
                packageName = context.packageName,
                flags = PackageManager.GET_SERVICES,
            )
        }.getOrNull()

    val serviceInfo =
        packageInfo
            ?.services
            ?.firstOrNull { serviceInfo -> serviceInfo.name == vpnServiceClass.name }

    // A declared service without its own process name runs in the main process.
    return serviceInfo
        ?.processName
        ?.takeIf { it.isNotBlank() }
            ?: if (serviceInfo != null) context.packageName else null
}
