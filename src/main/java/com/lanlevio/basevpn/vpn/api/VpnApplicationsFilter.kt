/*
 * Allowed or Disallowed mode, each holding a function that supplies its string list.
 */
package com.lanlevio.basevpn.vpn.api

sealed class VpnApplicationsFilter {
    class Allowed(val provider: () -> List<String>) : VpnApplicationsFilter()
    class Disallowed(val provider: () -> List<String>) : VpnApplicationsFilter()
}
