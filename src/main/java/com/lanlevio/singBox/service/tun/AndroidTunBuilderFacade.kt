/*
 * Adapts android.net.VpnService.Builder to TunBuilderFacade by passing each call straight to the
 * wrapped builder, which lets configureTun work against the interface rather than the platform
 * class.
 */
package com.lanlevio.singBox.service.tun

import android.net.IpPrefix
import android.os.Build

class AndroidTunBuilderFacade(private val delegate: android.net.VpnService.Builder) : TunBuilderFacade {
  override fun setSession(session: String) {
    delegate.setSession(session)
  }

  override fun setMtu(mtu: Int) {
    delegate.setMtu(mtu)
  }

  override fun setMetered(metered: Boolean) {
    // VpnService.Builder.setMetered exists only from API 29 (Q), so on older devices the call is
    // dropped without effect.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      delegate.setMetered(metered)
    }
  }

  override fun addAddress(address: String, prefixLength: Int) {
    delegate.addAddress(address, prefixLength)
  }

  override fun addDnsServer(address: String) {
    delegate.addDnsServer(address)
  }

  override fun addRoute(address: String, prefixLength: Int) {
    delegate.addRoute(address, prefixLength)
  }

  override fun addRoute(prefix: IpPrefix) {
    delegate.addRoute(prefix)
  }

  /**
   * excludeRoute and addRoute(IpPrefix) exist only from API 33, and nothing here checks that;
   * TunConfigurator calls them only behind TIRAMISU checks.
   */
  override fun excludeRoute(prefix: IpPrefix) {
    delegate.excludeRoute(prefix)
  }

  /**
   * Throws NameNotFoundException for a package that is not installed; configureApplicationsFilter
   * catches it, reports it and counts the entry as not applied.
   */
  @Throws(android.content.pm.PackageManager.NameNotFoundException::class)
  override fun addAllowedApplication(packageName: String) {
    delegate.addAllowedApplication(packageName)
  }

  @Throws(android.content.pm.PackageManager.NameNotFoundException::class)
  override fun addDisallowedApplication(packageName: String) {
    delegate.addDisallowedApplication(packageName)
  }
}
