/*
 * Sealed supplier of candidate domain lists, which loadDomain probes in order.
 */
package free.vpn.proxy.secure.domainfetcher

sealed interface DomainSource {
    suspend fun fetchDomains(): List<String>
}
