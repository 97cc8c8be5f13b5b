package com.lanlevio.basevpn.vpn.internal.applications

interface ApplicationsFilterProvider {
    /**
     * Suspending, so implementations may do I/O before returning the entries.
     */
    suspend fun provide(): Collection<VpnApplicationEntry>
}

/** No filtering: every application goes through the VPN. */
class DefaultApplicationsFilterProvider : ApplicationsFilterProvider {
    override suspend fun provide(): Collection<VpnApplicationEntry> = emptySet()
}
