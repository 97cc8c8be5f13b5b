/*
 * Extension functions that each return an altered copy of an XrayConfiguration and leave the
 * receiver unchanged. The DNS step only rewrites an existing dns block, so it must run after
 * something has set one, such as addApplicationParams in XrayConfigurationBuilder. The mux step
 * acts only on the outbounds present when it is called.
 */
package free.vpn.proxy.secure.utils

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.XrayConfiguration
import io.github.obvobex.xrayConfiguration.dns.DnsHosts
import io.github.obvobex.xrayConfiguration.dns.DnsServer
import io.github.obvobex.xrayConfiguration.outbounds.Mux

/**
 * Null outbounds become an empty list. Only VMESS, VLESS, SS and TROJAN outbounds get the fixed
 * Mux values, and every other outbound is kept as is.
 */
fun XrayConfiguration.addMux(): XrayConfiguration {
    return copy(
        outbounds = (outbounds ?: emptyList()).map { outbound ->
            if (outbound.protocol in listOf(Protocol.VMESS, Protocol.VLESS, Protocol.SS, Protocol.TROJAN))
                outbound.copy(
                    mux = Mux(
                        true,
                        8,
                        8,
                        "allow"
                    )
                )
            else outbound
        }
    )
}

fun XrayConfiguration.addDnsSettings(): XrayConfiguration {
    // If dns is null it stays null and nothing is added. Otherwise hosts and servers are replaced
    // outright, not merged.
    return copy(
        dns = dns?.copy(
            hosts = mapOf(
                "domain:googleapis.cn" to DnsHosts.DnsHostsServer("googleapis.com"),
                "dns.pub" to DnsHosts.DnsHostsServers(listOf("1.12.12.12", "120.53.53.53")),
                "dns.alidns.com" to DnsHosts.DnsHostsServers(
                    listOf(
                        "223.5.5.5",
                        "223.6.6.6",
                        "2400:3200::1",
                        "2400:3200:baba::1"
                    )
                ),
                "one.one.one.one" to DnsHosts.DnsHostsServers(
                    listOf(
                        "1.1.1.1",
                        "1.0.0.1",
                        "2606:4700:4700::1111",
                        "2606:4700:4700::1001"
                    )
                ),
                "dns.google" to DnsHosts.DnsHostsServers(
                    listOf(
                        "8.8.8.8",
                        "8.8.4.4",
                        "2001:4860:4860::8888",
                        "2001:4860:4860::8844"
                    )
                )
            ),
            servers = listOf(
                DnsServer.DirectDnsServer("1.1.1.1"),
                DnsServer.CustomDnsServer(
                    address = "1.1.1.1",
                    port = 53,
                    domains = listOf("domain:googleapis.cn", "domain:gstatic.com"),
                ),
                DnsServer.DirectDnsServer("8.8.8.8")
            )
        ),
    )
}
