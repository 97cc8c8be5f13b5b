package com.lanlevio.basevpn.vpn.internal.applications

import com.lanlevio.basevpn.vpn.api.VpnApplicationsFilter

/**
 * Adapter between the public application filter model and the internal runtime model.
 *
 * - [VpnApplicationsFilter.Allowed] -> [VpnApplicationEntry.Allowed]
 * - [VpnApplicationsFilter.Disallowed] -> [VpnApplicationEntry.Disallowed]
 */
internal class VpnApplicationsFilterAdapter(
    private val filter: VpnApplicationsFilter,
) : ApplicationsFilterProvider {
    /**
     * Invokes the filter's package provider and converts the result into an internal representation.
     *
     * Mapping:
     * - [VpnApplicationsFilter.Allowed] -> [VpnApplicationEntry.Allowed]
     * - [VpnApplicationsFilter.Disallowed] -> [VpnApplicationEntry.Disallowed]
     */
    override suspend fun provide(): Collection<VpnApplicationEntry> {
        // A set drops duplicate package names returned by the provider; with an empty provider
        // result the returned collection is empty.
        val entries = mutableSetOf<VpnApplicationEntry>()

        // Every entry from one filter has the same subtype, so allowed and disallowed rules are
        // never mixed in one result.
        when (val f = filter) {
            is VpnApplicationsFilter.Allowed -> {
                f.provider().forEach {
                    entries += VpnApplicationEntry.Allowed(applicationPackage = it)
                }
            }

            is VpnApplicationsFilter.Disallowed -> {
                f.provider().forEach {
                    entries += VpnApplicationEntry.Disallowed(applicationPackage = it)
                }
            }
        }

        return entries
    }
}
