/*
 * Copies a libbox TunOptions into a TunOptionsSnapshot. Each prefix iterator is read into a list
 * of TunIpPrefix values, and the caller's sdkInt picks which route iterators to read. A failing
 * DNS lookup leaves the DNS field null rather than aborting the snapshot.
 */
package com.lanlevio.singBox.service.tun

import android.os.Build
import com.lanlevio.libbox.RoutePrefix
import com.lanlevio.libbox.RoutePrefixIterator
import com.lanlevio.libbox.TunOptions

/**
 * Reads the iterator to its end and keeps iteration order, so an empty iterator yields an empty
 * list.
 */
private fun drainToTunIpPrefixes(iterator: RoutePrefixIterator): List<TunIpPrefix> =
  buildList {
    while (iterator.hasNext()) {
      val prefix: RoutePrefix = iterator.next()
      add(TunIpPrefix(address = prefix.address(), prefixLength = prefix.prefix()))
    }
  }

fun TunOptions.toSnapshot(sdkInt: Int): TunOptionsSnapshot {
  // A failing DNS lookup on the options is treated as "no DNS server".
  val dnsServerAddress: String? = runCatching { this.dnsServerAddress.value }.getOrNull()
  return TunOptionsSnapshot(
    mtu = mtu,
    autoRoute = autoRoute,
    strictRoute = strictRoute,
    dnsServerAddress = dnsServerAddress,
    inet4Addresses = drainToTunIpPrefixes(inet4Address),
    inet6Addresses = drainToTunIpPrefixes(inet6Address),
    inet4Routes =
      if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
        drainToTunIpPrefixes(inet4RouteAddress)
      } else {
        drainToTunIpPrefixes(inet4RouteRange)
      },
    inet6Routes =
      if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
        drainToTunIpPrefixes(inet6RouteAddress)
      } else {
        drainToTunIpPrefixes(inet6RouteRange)
      },
    inet4RouteExcludes = drainToTunIpPrefixes(inet4RouteExcludeAddress),
    inet6RouteExcludes = drainToTunIpPrefixes(inet6RouteExcludeAddress),
  )
}
