/*
 * Picks a domain list by the VPN's connected time: the library list at first, then the additional
 * list in two stages.
 */
package free.vpn.proxy.secure.domainfetcher

class HardcodedDomainSource(
    private val hardcodedLibDomainRetriever: () -> List<String>,
    private val additionalDomainsRetriever: (Boolean) -> List<String>,
    private val vpnConnectedTime: () -> Long,
) : DomainSource {
    override suspend fun fetchDomains(): List<String> {
        val connectedVpnTime = vpnConnectedTime()
        // Checks the largest threshold first: 2,700,000 is under 7,200,000 but at least 1,800,000,
        // so the additional retriever gets true.
        return if (connectedVpnTime >= SECOND_STEP_ADDITIONAL_DOMAIN) {
            additionalDomainsRetriever(false)
        } else if (connectedVpnTime >= FIRST_STEP_ADDITIONAL_DOMAIN) {
            additionalDomainsRetriever(true)
        } else {
            hardcodedLibDomainRetriever()
        }
    }

    companion object {
        private const val TEST_FIRST_STEP = 1000L
        private const val TEST_SECOND_STEP = 2000L
        const val FIRST_STEP_ADDITIONAL_DOMAIN = 1000 * 60 * 30L
        private const val SECOND_STEP_ADDITIONAL_DOMAIN = 1000 * 60 * 120L
    }
}
