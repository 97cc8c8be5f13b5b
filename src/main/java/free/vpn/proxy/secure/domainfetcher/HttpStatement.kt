package free.vpn.proxy.secure.domainfetcher

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.prepareRequest
import io.ktor.client.statement.HttpStatement

/** A request to this URL on the domain fetcher's client. */
suspend fun String.getHttpStatement(block: HttpRequestBuilder.() -> Unit): HttpStatement =
    domainFetcherClient.prepareRequest(this, block)
