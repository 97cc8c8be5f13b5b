/*
 * Turns a VLESS share link into a single-server Outbound by cutting the link text at fixed
 * delimiters instead of using a URI parser. Enum-like query values are looked up leniently, so
 * unknown ones fall back. The stream settings keep only the block that matches the chosen security
 * (TLS or Reality) and network (TCP or WS); takeIf leaves every other block null.
 */
package io.github.obvobex.xrayConfiguration.parser

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.VlessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.settings.Network
import io.github.obvobex.xrayConfiguration.settings.Security
import io.github.obvobex.xrayConfiguration.settings.StreamSettings
import io.github.obvobex.xrayConfiguration.settings.reality.Reality
import io.github.obvobex.xrayConfiguration.settings.tcp.Tcp
import io.github.obvobex.xrayConfiguration.settings.tcp.header.Header
import io.github.obvobex.xrayConfiguration.settings.tls.Tls
import io.github.obvobex.xrayConfiguration.settings.ws.Ws
import net.thauvin.erik.urlencoder.UrlEncoderUtil

fun vless(uri: String, tag: String = "proxy"): Outbound {
    val userId = uri.substringAfter("://").substringBefore("@")
    // Cut before the last ":" to drop the port, e.g. "host" from "host:443?type=ws".
    val address = uri.substringAfter("@").substringBeforeLast(":")
    // Text after the last ":" up to "?"; a non-numeric result becomes 443 below.
    val port = uri.substringAfterLast(":").substringBefore("?")
    // Query part of the link as key/value pairs
    val parsedParams = uri.substringAfter("?").substringBeforeLast("#")
        .split('&')
        .associate {
            // A segment without "=" maps its name to itself, and a repeated key keeps its last
            // value.
            val pair = it.split('=')
            pair.first() to pair.last()
        }

    // A missing or unknown type gives null, which leaves out both the TCP and WS blocks.
    val type = parsedParams["type"]?.let { runCatching { Network.find(it) }.getOrNull() }
    val security = parsedParams["security"]?.let {
         runCatching { Security.find(it) }.getOrNull()
    }?: Security.NONE
    // An unknown or absent flow falls back to EMPTY, just as security falls back to NONE.
    val flow = parsedParams["flow"]?.let { runCatching { VlessOutboundConfigurationObject.Server.User.Flow.find(it) }.getOrNull() }
        ?: VlessOutboundConfigurationObject.Server.User.Flow.EMPTY

    val pbk = parsedParams["pbk"]
    val fp = parsedParams["fp"]
    val sid = parsedParams["sid"]
    // Only spiderX is URL-decoded; the other values are used as they appear in the link.
    val spx = parsedParams["spx"]?.let { UrlEncoderUtil.decode(it) }
    val sni = parsedParams["sni"]

    val alpn = parsedParams["alpn"]
    val host = parsedParams["host"]
    val path = parsedParams["path"]

    // The user always gets encryption NONE and level 8; missing Reality fields become empty
    // strings, and the WS Host header is set only for a non-empty host.
    return Outbound(
        protocol = Protocol.VLESS,
        settings = VlessOutboundConfigurationObject(
            listOf(VlessOutboundConfigurationObject.Server(
                address,
                port.toIntOrNull() ?: 443,
                listOf(VlessOutboundConfigurationObject.Server.User(
                    userId,
                    Security.NONE,
                    flow,
                    8
                ))
            ))
        ),
        streamSettings = StreamSettings(
            network = type,
            security = security,
            tls = Tls(
                serverName = sni,
                allowInsecure = false
            ).takeIf { security == Security.TLS },
            reality = Reality(
                false,
                serverName = sni ?: "",
                fingerprint = fp ?: "",
                publicKey = pbk ?: "",
                shortId = sid ?: "",
                spiderX = spx ?: ""
            ).takeIf { security == Security.REALITY },
            tcp = Tcp(
                header = Header("none")
            ).takeIf { type == Network.TCP },
            ws = Ws(
                path = path ?: "",
                headers = if (host.isNullOrEmpty()) emptyMap() else mapOf("Host" to host)
            ).takeIf { type == Network.WS }
        ),
        tag = tag
    )
}
