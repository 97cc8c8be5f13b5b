package com.lanlevio.basevpn.vpn.internal.applications

/**
 * Internal representation of an application rule used by VPN applications filters.
 *
 * This type is an internal mapping of [com.lanlevio.basevpn.vpn.api.VpnApplicationsFilter].
 *
 * @property applicationPackage Application package name (Android package, e.g. "com.example.app").
 */
sealed class VpnApplicationEntry {

    /**
     * Allowed and Disallowed are data classes, so entries with the same package compare equal and
     * deduplicate in sets.
     */
    abstract val applicationPackage: String

    data class Allowed(
        override val applicationPackage: String,
    ) : VpnApplicationEntry()

    data class Disallowed(
        override val applicationPackage: String,
    ) : VpnApplicationEntry()
}
