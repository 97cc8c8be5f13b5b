/*
 * Domain source whose fetch always returns an empty list at once, without making any request.
 */
package free.vpn.proxy.secure.domainfetcher

class GithubDomainSource: DomainSource {
    override suspend fun fetchDomains(): List<String> {
        return emptyList()
    }

    private companion object {
        @Deprecated("""We won't control access to this repository afterward """)
        const val URL =
            "https://raw.githubusercontent.com//master/content.txt"
    }
}
