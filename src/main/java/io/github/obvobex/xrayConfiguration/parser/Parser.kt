package io.github.obvobex.xrayConfiguration.parser

import io.github.obvobex.xrayConfiguration.XrayConfiguration
import io.github.obvobex.xrayConfiguration.outbounds.Outbound

/**
 * Outbound of a vmess, vless, trojan or ss share link, or null when the link cannot be read.
 */
fun parse(uri: String): Outbound? = runCatching {
    // Prefixes are matched case-sensitively; runCatching turns any exception from the protocol
    // parsers into null.
    when {
        uri.startsWith("vmess://") -> vmess(uri)
        uri.startsWith("vless://") -> vless(uri)
        uri.startsWith("trojan://") -> trojan(uri)
        uri.startsWith("ss://") -> shadowsocks(uri)
        else -> null
    }
}.getOrNull()

/**
 * Only outbounds is set; log, dns, routing and inbounds stay null and are left out of the JSON.
 */
fun Outbound.toConfiguration(): XrayConfiguration = XrayConfiguration(outbounds = listOf(this))
