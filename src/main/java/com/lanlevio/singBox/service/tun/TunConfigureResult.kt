/*
 * Immutable result record counting the IPv4 and IPv6 addresses, routes and excludes, DNS servers
 * and filtered applications applied to a tun setup, plus the route API used.
 */
package com.lanlevio.singBox.service.tun

data class TunConfigureResult(
    val ipv4AddressCount: Int,
    val ipv6AddressCount: Int,
    val ipv4RoutesCount: Int,
    val ipv6RoutesCount: Int,
    val ipv4ExcludeCount: Int,
    val ipv6ExcludeCount: Int,
    val dnsCount: Int,
    val dnsIsIpv6: Boolean?,
    val filteredApplicationsCount: Int,
    val defaultRoute4Added: Boolean,
    val defaultRoute6Added: Boolean,
    val routeApi: TunRouteApi,
    val excludeRouteSupported: Boolean
)
