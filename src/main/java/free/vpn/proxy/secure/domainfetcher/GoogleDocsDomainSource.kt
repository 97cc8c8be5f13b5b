/*
 * Downloads a Google Docs page, extracts a base64 string from its embedded model chunk, decodes it
 * and splits it on commas into domains. runCatching turns any network or decoding error into an
 * empty list.
 */
package free.vpn.proxy.secure.domainfetcher

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.util.decodeBase64String

class GoogleDocsDomainSource(
    private val client: HttpClient
) : DomainSource {
    override suspend fun fetchDomains() = kotlin.runCatching {
        val content = client.get(URL).bodyAsText()
        // lastOrNull takes capture group 1, the shortest text between "s":" and the next "}.
        val domainContainer = Regex(">DOCS_modelChunk =.*\"s\":\"(.*?)\"\\}").findAll(content)
            .firstOrNull()
            ?.groupValues
            ?.lastOrNull()

        // Undo the page's escaping of the '=' padding and of literal \n sequences before base64
        // decoding.
        domainContainer?.replace("\\u003d", "=")
            ?.replace("\\n", "")
            ?.decodeBase64String()
            ?.split(",")
            ?: emptyList()
    }.getOrDefault(emptyList())

    private companion object {
        @Deprecated("We won't control access to this repository afterward")
        const val URL = "https://docs.google.com/document/d/example-document-id"
    }
}
