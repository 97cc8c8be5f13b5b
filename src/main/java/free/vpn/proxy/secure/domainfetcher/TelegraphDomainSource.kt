/*
 * Downloads one web page, base64-decodes the text of the first paragraph inside an article element
 * and returns it as a one-item list; any failure gives an empty list.
 */
package free.vpn.proxy.secure.domainfetcher

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.util.decodeBase64String

class TelegraphDomainSource(
    private val client: HttpClient
) : DomainSource {

    override suspend fun fetchDomains(): List<String> {
        return try {
            val response = client.get(URL)
            val html = response.bodyAsText()
            // первый <p> внутри <article> содержит base64-домен
            val regex = Regex("""<article.*?<p>(.*?)</p>""")
            val base64 = regex.findAll(html).firstOrNull()?.groupValues?.lastOrNull()
                ?: return emptyList()
            val domain = runCatching { base64.decodeBase64String() }.getOrNull() ?: return emptyList()
            listOf(domain)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private companion object {
        const val URL = "https://telegra.ph/342-05-16"
    }
}
