/*
 * Finds a reachable domain on a background IO coroutine and passes it, or null, to a callback on
 * the main thread. The cached domain is checked first. Failing that, a HardcodedDomainSource and
 * then a FirebaseDomainSource are asked for candidate lists. Each list is probed entry by entry,
 * and the first domain that answers is used.
 */
package free.vpn.proxy.secure.domainfetcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.firstOrNull

fun fetchAvailableDomain(
    cachedDomain: String?,
    decrypt: (encoded: String) -> String,
    hardcodedLibDomainRetriever: () -> List<String>,
    additionalDomainsRetriever: (vpnConnected: Boolean) -> List<String>,
    vpnConnectedTime: () -> Long?,
    onDomainFound: (domain: String?) -> Unit
) {
    // GlobalScope ties the lookup to no lifecycle, so it keeps running after the caller goes away.
    GlobalScope.launch(Dispatchers.IO) {
        val domain = loadDomain(
            cachedDomain,
            decrypt,
            hardcodedLibDomainRetriever,
            additionalDomainsRetriever,
            vpnConnectedTime
        )
        withContext(Dispatchers.Main) {
            onDomainFound(domain)
        }
    }
}

/**
 * Probes entries one after another and skips empty strings. It stops at the first available entry,
 * so later entries are never requested.
 */
private suspend fun List<String>.getAvailableDomain(): String? {
    return asFlow()
        .firstOrNull { it.isNotEmpty() && it.isDomainAvailable() }
}

private suspend fun loadDomain(
    cachedDomain: String?,
    decrypt: (encoded: String) -> String,
    hardcodedLibDomainRetriever: () -> List<String>,
    additionalDomainsRetriever: (vpnConnected: Boolean) -> List<String>,
    vpnConnectedTime: () -> Long?,

    ): String? {
    if (cachedDomain.isNullOrEmpty().not() && cachedDomain?.isDomainAvailable() == true) {
        return cachedDomain
    }

    // A null connection time reaches the hardcoded source as 0.
    val domainSources = listOf(
        HardcodedDomainSource(
            hardcodedLibDomainRetriever,
            additionalDomainsRetriever,
            { vpnConnectedTime() ?: 0L }
        ),
        FirebaseDomainSource(decrypt)
    )

    // Sources are tried in order; the first one yielding a reachable domain wins.
    var domain: String? = null
    var source: DomainSource? = null
    domainSources
        .asFlow()
        .firstOrNull { currentSource ->
            val domains = currentSource.fetchDomains()
            val availableDomain = domains.getAvailableDomain()
            if (availableDomain.isNullOrEmpty().not()) {
                source = currentSource
                domain = availableDomain
            }
            // Returning true ends firstOrNull, so later sources are never fetched.
            availableDomain.isNullOrEmpty().not()
        }

    return domain
}
