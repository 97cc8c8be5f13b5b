package io.github.obvobex.xrayConfiguration.parser

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.TrojanOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.settings.Network
import io.github.obvobex.xrayConfiguration.settings.Security
import io.github.obvobex.xrayConfiguration.settings.StreamSettings
import io.github.obvobex.xrayConfiguration.settings.tcp.Tcp
import io.github.obvobex.xrayConfiguration.settings.tcp.header.Header
import io.github.obvobex.xrayConfiguration.settings.tcp.header.Request
import io.github.obvobex.xrayConfiguration.settings.tls.Tls

/**
 *  Parse URI config
 *
 *  @param [uri] config string.
 *  @param [tag] tag string.
 *
 *  @return [Outbound].
 */
internal fun trojan(uri: String, tag: String = "proxy"): Outbound {
    val password = uri.substringAfter("//").substringBeforeLast("@")
    val server = uri.substringAfter("@").substringBeforeLast(":")
    val port = uri.substringAfterLast(":").substringBeforeLast("?")
    // Each pair splits on '=' and keeps its first and last pieces, so a key without '=' maps to
    // itself and a repeated key keeps its last value; type=tcp&sni=a.com gives {type=tcp,
    // sni=a.com}.
    val queryParams = uri.substringAfter("?").substringBeforeLast("#").split('&').associate {
        val parts = it.split('=')
        parts.first() to parts.last()
    }

    val network = queryParams["type"]?.let { runCatching { Network.find(it) }.getOrNull() }
    val security = queryParams["security"]?.let { runCatching { Security.find(it) }.getOrNull() }

    val serverName = queryParams["sni"]
    val fingerprint = queryParams["fp"]
    val alpn = queryParams["alpn"]

    val headerType = queryParams["headerType"]
    val headerHost = queryParams["host"]
    val headerPath = queryParams["path"]

    // The HTTP request header is only built when a host is given
    val request = if (headerHost != null) {
        // When a path is given it becomes a one-item list, and two fixed User-Agent values are
        // offered.
        Request(
            "1.1",
            "GET",
            headerPath?.let { listOf(it) },
            mapOf(
                "Connection" to listOf("keep-alive"),
                "Host" to listOf(headerHost),
                "Pragma" to listOf("no-cache"),
                "Accept-Encoding" to listOf("gzip, deflate"),
                "User-Agent" to listOf(
                    "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36",
                    "Mozilla/5.0 (iPhone; CPU iPhone OS 10_0_2 like Mac OS X) AppleWebKit/601.1 (KHTML, like Gecko) CriOS/53.0.2785.109 Mobile/14A456 Safari/601.1.46"
                )
            )
        )
    } else {
        null
    }

    // This is built every time but is attached below only when security parsed as TLS; an alpn of
    // h2,http/1.1 becomes [h2, http/1.1], and no alpn gives an empty list.
    val tls = Tls(
        serverName = serverName,
        allowInsecure = false,
        alpn = alpn?.split(',') ?: emptyList(),
        fingerprint = fingerprint
    )

    // Missing or non-numeric ports fall back to 443, and the user level is fixed at 8; without
    // headerType the TCP header type is none, while any request built from host is still passed
    // along.
    return Outbound(
        protocol = Protocol.TROJAN,
        settings = TrojanOutboundConfigurationObject(
            listOf(
                TrojanOutboundConfigurationObject.Server(
                    address = server,
                    port = port.toIntOrNull() ?: 443,
                    password = password,
                    level = 8
                )
            )
        ),
        streamSettings = StreamSettings(
            network,
            security,
            tls.takeIf { security == Security.TLS },
            Tcp(header = Header(headerType ?: "none", request))
        ),
        tag = tag
    )
}
