/*
 * Fills a TunBuilderFacade from a TunConfigureRequest in a fixed order: session, MTU and metered
 * flag, then addresses, DNS, routes and per-app filters. Routes use the IpPrefix builder API with
 * exclusions from API 33, and address/length strings without exclusions below that. When
 * auto-route is on, a family with addresses but no routes gets a default route. A
 * TunConfigureResult reports the counts, the chosen route API and whether default routes were
 * added.
 */
package com.lanlevio.singBox.service.tun

import android.net.IpPrefix
import android.os.Build
import androidx.annotation.RequiresApi
import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationEntry
import java.net.InetAddress

/**
 * Reports which route API configureRoutes used and whether exclusions could be applied.
 */
private data class RouteConfig(
  val routeApi: TunRouteApi,
  val excludeRouteSupported: Boolean,
)

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
private fun TunIpPrefix.toIpPrefix(): IpPrefix {
  /**
   * For a numeric literal InetAddress.getByName only parses it. Text that is not a valid address
   * can throw UnknownHostException, which ends the configuration.
   */
  val inetAddress: InetAddress = InetAddress.getByName(address)
  return IpPrefix(inetAddress, prefixLength)
}

private fun applyExcludeRoutesIpPrefix(
  facade: TunBuilderFacade,
  snapshot: TunOptionsSnapshot,
) {
  for (route in snapshot.inet4RouteExcludes) {
    // This per-route check satisfies the RequiresApi on toIpPrefix even though configureRoutes
    // calls this only when request.sdkInt is 33 or more. Routes are therefore excluded only when
    // both levels are at least TIRAMISU.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      facade.excludeRoute(route.toIpPrefix())
    }
  }

  for (route in snapshot.inet6RouteExcludes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      facade.excludeRoute(route.toIpPrefix())
    }
  }
}

private fun applyRoutesIpPrefix(
  facade: TunBuilderFacade,
  snapshot: TunOptionsSnapshot,
  applyIpv4DefaultRoute: Boolean,
  applyIpv6DefaultRoute: Boolean,
) {
  for (route in snapshot.inet4Routes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      facade.addRoute(route.toIpPrefix())
    }
  }
  for (route in snapshot.inet6Routes) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      facade.addRoute(route.toIpPrefix())
    }
  }

  if (applyIpv4DefaultRoute) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      facade.addRoute(IpPrefix(InetAddress.getByName("0.0.0.0"), 0))
    }
  }
  if (applyIpv6DefaultRoute) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      facade.addRoute(IpPrefix(InetAddress.getByName("::"), 0))
    }
  }
}

/**
 * The string API has no exclusion call, so inet4RouteExcludes and inet6RouteExcludes are ignored
 * on this path.
 */
private fun applyRoutesString(
  facade: TunBuilderFacade,
  snapshot: TunOptionsSnapshot,
  applyIpv4DefaultRoute: Boolean,
  applyIpv6DefaultRoute: Boolean,
) {
  for (route in snapshot.inet4Routes) {
    facade.addRoute(route.address, route.prefixLength)
  }
  for (route in snapshot.inet6Routes) {
    facade.addRoute(route.address, route.prefixLength)
  }

  if (applyIpv4DefaultRoute) {
    facade.addRoute("0.0.0.0", 0)
  }
  if (applyIpv6DefaultRoute) {
    facade.addRoute("::", 0)
  }
}

private fun configureBase(
  facade: TunBuilderFacade,
  sessionName: String,
  mtu: Int,
  sdkInt: Int,
) {
  facade.setSession(sessionName)
  facade.setMtu(mtu)
  // The facade checks the device level again, so setMetered runs only when both levels are at
  // least Q.
  if (sdkInt >= Build.VERSION_CODES.Q) {
    facade.setMetered(false)
  }
}

private fun configureAddresses(
  facade: TunBuilderFacade,
  inet4Addresses: List<TunIpPrefix>,
  inet6Addresses: List<TunIpPrefix>,
) {
  for (address: TunIpPrefix in inet4Addresses) {
    facade.addAddress(address.address, address.prefixLength)
  }
  for (address: TunIpPrefix in inet6Addresses) {
    facade.addAddress(address.address, address.prefixLength)
  }
}

private fun configureDns(
  facade: TunBuilderFacade,
  dnsServerAddress: String?,
): String? {
  // Null, empty or blank text such as "  " becomes null, so no DNS server is added.
  val normalizedDns: String? =
    dnsServerAddress?.takeIf { value: String -> value.isNotBlank() }
  if (normalizedDns != null) {
    facade.addDnsServer(normalizedDns)
  }
  return normalizedDns
}

private fun configureRoutes(
  facade: TunBuilderFacade,
  options: TunOptionsSnapshot,
  sdkInt: Int,
  applyIpv4DefaultRoute: Boolean,
  applyIpv6DefaultRoute: Boolean,
): RouteConfig {
  // The branch follows request.sdkInt, while the helpers check Build.VERSION.SDK_INT per call.
  return if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
    applyRoutesIpPrefix(
      facade,
      options,
      applyIpv4DefaultRoute,
      applyIpv6DefaultRoute,
    )
    applyExcludeRoutesIpPrefix(facade, options)
    RouteConfig(TunRouteApi.IpPrefix, true)
  } else {
    applyRoutesString(
      facade,
      options,
      applyIpv4DefaultRoute,
      applyIpv6DefaultRoute,
    )
    RouteConfig(TunRouteApi.StringPrefix, false)
  }
}

// Returns how many application entries were applied; failures are reported and skipped.
private fun configureApplicationsFilter(
  facade: TunBuilderFacade,
  applicationEntries: Collection<VpnApplicationEntry>,
  onApplicationFilterFailure: (String, Throwable) -> Unit,
): Int {
  // Counts only entries the builder accepted. For example, three entries with one uninstalled
  // package give 2.
  var applicationFilterCount: Int = 0
  for (entry: VpnApplicationEntry in applicationEntries) {
    val applied: Boolean =
      runCatching {
        when (entry) {
          is VpnApplicationEntry.Allowed ->
            facade.addAllowedApplication(entry.applicationPackage)
          is VpnApplicationEntry.Disallowed ->
            facade.addDisallowedApplication(entry.applicationPackage)
        }
      }.onFailure { error: Throwable ->
        onApplicationFilterFailure(entry.applicationPackage, error)
      }.isSuccess
    if (applied) applicationFilterCount++
  }
  return applicationFilterCount
}

internal fun configureTun(
  builder: TunBuilderFacade,
  request: TunConfigureRequest,
  onApplicationFilterFailure: (String, Throwable) -> Unit = { _, _ -> },
): TunConfigureResult {
  val options: TunOptionsSnapshot = request.options
  configureBase(builder, request.sessionName, options.mtu, request.sdkInt)
  configureAddresses(builder, options.inet4Addresses, options.inet6Addresses)
  val dnsServer: String? = configureDns(builder, options.dnsServerAddress)

  // With auto-route on, a family that has addresses but no explicit routes gets a default route.
  val shouldApplyIpv4DefaultRoute: Boolean =
    options.autoRoute &&
      options.inet4Routes.isEmpty() &&
      options.inet4Addresses.isNotEmpty()
  val shouldApplyIpv6DefaultRoute: Boolean =
    options.autoRoute &&
      options.inet6Routes.isEmpty() &&
      options.inet6Addresses.isNotEmpty()

  val routeConfig: RouteConfig =
    configureRoutes(
      builder,
      options,
      request.sdkInt,
      shouldApplyIpv4DefaultRoute,
      shouldApplyIpv6DefaultRoute,
    )

  val applicationFilterCount: Int =
    configureApplicationsFilter(builder, request.applicationEntries, onApplicationFilterFailure)

  // Route counts are the snapshot list sizes and never include the default routes, which
  // defaultRoute4Added and defaultRoute6Added report instead. Exclude counts are reported even on
  // the string path, where no exclusions were applied.
  return TunConfigureResult(
    ipv4AddressCount = options.inet4Addresses.size,
    ipv6AddressCount = options.inet6Addresses.size,
    ipv4RoutesCount = options.inet4Routes.size,
    ipv6RoutesCount = options.inet6Routes.size,
    ipv4ExcludeCount = options.inet4RouteExcludes.size,
    ipv6ExcludeCount = options.inet6RouteExcludes.size,
    dnsCount = if (dnsServer.isNullOrBlank()) 0 else 1,
    dnsIsIpv6 = dnsServer?.contains(':'),
    filteredApplicationsCount = applicationFilterCount,
    defaultRoute4Added = shouldApplyIpv4DefaultRoute,
    defaultRoute6Added = shouldApplyIpv6DefaultRoute,
    routeApi = routeConfig.routeApi,
    excludeRouteSupported = routeConfig.excludeRouteSupported,
  )
}
