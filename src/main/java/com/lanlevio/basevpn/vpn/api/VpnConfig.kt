package com.lanlevio.basevpn.vpn.api

/**
 * Public DTO wrapper for tunnel config.
 */
data class VpnConfig(
    val raw: String,
)
