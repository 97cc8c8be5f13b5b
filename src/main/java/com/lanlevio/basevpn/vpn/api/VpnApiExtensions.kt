package com.lanlevio.basevpn.vpn.api

/**
 * Same as [VpnClientApi.connect], but builds [VpnConfig] from [name].
 */
suspend fun VpnClientApi.connect(name: String, label: String? = null) {
    // Only name is set; any other VpnConfig parameters keep their defaults.
    connect(VpnConfig(raw = name), label)
}

/**
 * Same as [VpnStateHolder.connect], but builds [VpnConfig] from [name].
 */
suspend fun VpnStateHolder.connect(name: String) {
    connect(VpnConfig(raw = name))
}
