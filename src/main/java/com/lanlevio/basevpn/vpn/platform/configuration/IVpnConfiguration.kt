package com.lanlevio.basevpn.vpn.platform.configuration

/** Marker for a protocol's parsed VPN configuration. */
interface IVpnConfiguration
