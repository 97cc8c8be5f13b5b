/*
 * Resolves a hostname to one IPv4 address string over DNS-over-HTTPS. lookup queries the
 * Cloudflare and Google resolvers concurrently on the IO dispatcher, merges both address lists and
 * picks one entry at random. Each resolver builds its own OkHttp client with a 10 MiB cache in the
 * okhttpcache folder under the app cache directory. Any failure inside a resolver becomes an empty
 * list, so lookup returns null only when both lists are empty.
 */
package free.vpn.proxy.secure.utils

import free.vpn.proxy.secure.App
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import okhttp3.Cache
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

suspend fun lookup(hostname: String): String? = withContext(Dispatchers.IO) {
    listOf(
        async { lookupCloudflare(hostname) },
        async { lookupGoogle(hostname) },
    ).awaitAll().flatten().randomOrNull()?.hostAddress
}

suspend fun lookupCloudflare(hostname: String): List<InetAddress> {
    return kotlin.runCatching {
        DnsOverHttps.Builder().client(OkHttpClient.Builder().cache(
            Cache(
                directory = File(App.appContext.cacheDir, "okhttpcache"),
                maxSize = 10 * 1024 * 1024
            )
        ).build())
            .url(System.getProperty("doh.url", "https://1.1.1.1/dns-query").toHttpUrl())
            .bootstrapDnsHosts(
                listOf(
                    getByIp("1.1.1.1"),
                    getByIp("1.0.0.1"),
                )
            )
            .includeIPv6(false)
            .build()
            .lookup(hostname)
    }.getOrDefault(emptyList())
}

suspend fun lookupGoogle(hostname: String): List<InetAddress> {
    return kotlin.runCatching {
        DnsOverHttps.Builder().client(
            client = OkHttpClient.Builder()
                .cache(
                    Cache(
                        directory = File(App.appContext.cacheDir, "okhttpcache"),
                        maxSize = 10 * 1024 * 1024
                    )
                )
                .build()
        )
            .url(System.getProperty("doh.url", "https://dns.google/dns-query").toHttpUrl())
            .bootstrapDnsHosts(
                listOf(
                    getByIp("8.8.4.4"),
                    getByIp("8.8.8.8"),
                )
            )
            .includeIPv6(false)
            .build()
            .lookup(hostname)
    }.getOrDefault(emptyList())
}

private fun getByIp(host: String): InetAddress = InetAddress.getByName(host)
