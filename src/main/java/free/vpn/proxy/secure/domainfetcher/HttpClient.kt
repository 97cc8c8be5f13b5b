/*
 * Shared Ktor client on the OkHttp engine, with logging installed but silenced and each whole
 * request capped at five seconds.
 */
package free.vpn.proxy.secure.domainfetcher

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging

val domainFetcherClient = HttpClient(OkHttp) {
    install(Logging) {
        level = LogLevel.NONE
    }
    install(HttpTimeout) {
        requestTimeoutMillis = 5000
    }
}
