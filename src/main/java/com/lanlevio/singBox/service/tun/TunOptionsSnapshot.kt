/*
 * Holds tun options: MTU, auto and strict routing flags, a nullable DNS server, and separate
 * IPv4/IPv6 address, route and exclude prefix lists.
 */
package com.lanlevio.singBox.service.tun

data class TunOptionsSnapshot(
    val mtu: Int,
    val autoRoute: Boolean,
    val strictRoute: Boolean,
    val dnsServerAddress: String?,
    val inet4Addresses: List<TunIpPrefix>,
    val inet6Addresses: List<TunIpPrefix>,
    val inet4Routes: List<TunIpPrefix>,
    val inet6Routes: List<TunIpPrefix>,
    val inet4RouteExcludes: List<TunIpPrefix>,
    val inet6RouteExcludes: List<TunIpPrefix>
)
