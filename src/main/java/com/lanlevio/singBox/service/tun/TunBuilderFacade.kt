package com.lanlevio.singBox.service.tun

import android.net.IpPrefix

/** The VpnService.Builder calls the tun configuration makes. */
interface TunBuilderFacade {
    fun setSession(session: String)
    fun setMtu(mtu: Int)
    fun setMetered(metered: Boolean)
    fun addAddress(address: String, prefixLength: Int)
    fun addDnsServer(address: String)
    fun addRoute(address: String, prefixLength: Int)
    /**
     * IpPrefix overloads need API 33; older devices use the string form, as TunRouteApi records.
     */
    fun addRoute(prefix: IpPrefix)
    /**
     * API 33+ only; there is no string-based exclude.
     */
    fun excludeRoute(prefix: IpPrefix)
    fun addAllowedApplication(packageName: String)
    fun addDisallowedApplication(packageName: String)
}

/** Which Builder route API was used: IpPrefix (API 33+) or address strings. */
enum class TunRouteApi { IpPrefix, StringPrefix }
