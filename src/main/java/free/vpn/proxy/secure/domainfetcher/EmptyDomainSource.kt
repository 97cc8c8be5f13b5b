/*
 * A source with no candidates, so probing it never finds a domain.
 */
package free.vpn.proxy.secure.domainfetcher

object EmptyDomainSource : DomainSource {
    override suspend fun fetchDomains(): List<String> = emptyList()
}
