/*
 * Turns a configuration that holds remote outbounds into a runnable one. It replaces log, dns,
 * routing and inbounds with fixed values and appends local outbounds after the existing ones.
 * Routing sends traffic to the outbound tagged proxy, which is never created here, so the receiver
 * must supply that tag. With withDirect, Direct adds a freedom outbound and bypass rules ahead of
 * the catch-all rule.
 */
package free.vpn.proxy.secure.utils

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.XrayConfiguration
import io.github.obvobex.xrayConfiguration.dns.Dns
import io.github.obvobex.xrayConfiguration.dns.DnsHosts
import io.github.obvobex.xrayConfiguration.dns.DnsServer
import io.github.obvobex.xrayConfiguration.inbounds.Destination
import io.github.obvobex.xrayConfiguration.inbounds.Inbound
import io.github.obvobex.xrayConfiguration.inbounds.Sniffing
import io.github.obvobex.xrayConfiguration.inbounds.settings.HttpInboundConfigurationObject
import io.github.obvobex.xrayConfiguration.inbounds.settings.SocksInboundConfigurationObject
import io.github.obvobex.xrayConfiguration.log.Log
import io.github.obvobex.xrayConfiguration.log.LogLevel
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.BlackholeOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.FreedomOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.routing.DomainStrategy
import io.github.obvobex.xrayConfiguration.routing.Routing
import io.github.obvobex.xrayConfiguration.routing.Rule

/**
 * Holds no state, and every call builds fresh lists.
 */
object XrayConfigurationBuilder {

    fun XrayConfiguration.addApplicationParams(withDirect: Boolean): XrayConfiguration {
        val dns =
            Dns(
                hosts = mapOf(
                    "domain:googleapis.cn" to DnsHosts.DnsHostsServer(
                        "googleapis.com"
                    )
                ),
                servers = listOf(
                    DnsServer.DirectDnsServer("1.1.1.1")
                )
            )
        // Both listeners bind to loopback. SOCKS on 10808 allows UDP with no auth and rewrites
        // destinations from sniffed HTTP/TLS. HTTP listens on 10809.
        val inbounds = listOf(
            Inbound(
                address = "127.0.0.1",
                port = 10808,
                protocol = Protocol.SOCKS,
                tag = "socks",
                sniffing = Sniffing(
                    enabled = true,
                    destinationOverride = listOf(Destination.HTTP, Destination.TLS),
                    routeOnly = false
                ),
                settings = SocksInboundConfigurationObject(
                    auth = SocksInboundConfigurationObject.Auth.NOAUTH,
                    udp = true,
                    userLevel = 8
                )
            ),
            Inbound(
                address = "127.0.0.1",
                port = 10809,
                protocol = Protocol.HTTP,
                tag = "http",
                settings = HttpInboundConfigurationObject(
                    userLevel = 8
                )
            )
        )
        // Rules are checked in list order, so this DNS rule comes before both the direct rules and
        // the catch-all.
        val rules = mutableListOf(
            Rule(
                port = "53",
                ip = listOf("1.1.1.1"),
                outboundTag = "proxy"
            )
        )

        // Direct rules must sit between the DNS rule and the catch-all, because appended after it
        // they would never match.
        if (withDirect) {
            rules.addAll(Direct.getRules())
        }

        // The port range 0-65535 matches every connection, so anything not matched above goes to
        // proxy.
        rules += Rule(
            outboundTag = "proxy",
            port = "0-65535"
        )

        // The blackhole tagged block answers with an HTTP response. No rule here targets it.
        val outbounds = mutableListOf(
            Outbound(
                protocol = Protocol.BLACKHOLE,
                tag = "block",
                settings = BlackholeOutboundConfigurationObject(
                    response = BlackholeOutboundConfigurationObject.Response(
                        type = BlackholeOutboundConfigurationObject.Response.Type.HTTP
                    )
                )
            )
        )

        if (withDirect) {
            outbounds.addAll(Direct.getOutbounds())
        }
        // The local outbounds shadow the property, hence the labelled receiver. The existing
        // outbounds stay first, so the receiver's first outbound remains Xray's default.
        return copy(
            log = Log(loglevel = LogLevel.Info),
            dns = dns,
            routing = Routing(
                domainStrategy = DomainStrategy.IPIfNonMatch,
                rules = rules
            ),
            inbounds = inbounds,
            outbounds = (this@addApplicationParams.outbounds ?: emptyList()).toMutableList().also { list ->
                list.addAll(outbounds)
            }
        )
    }

    /**
     * Supplies the outbound and rules that are used only when withDirect is true. Both use the tag
     * direct.
     */
    object Direct {

        /**
         * A freedom outbound that resolves domains to IPv4 before it connects.
         */
        fun getOutbounds() = listOf(
            Outbound(
                protocol = Protocol.FREEDOM,
                tag = "direct",
                settings = FreedomOutboundConfigurationObject(
                    domainStrategy = io.github.obvobex.xrayConfiguration.settings.DomainStrategy.UseIPv4
                )
            )
        )

        fun getRules() = listOf(
            Rule(
                outboundTag = "direct",
                port = "53",
                ip = listOf("223.5.5.5"),
            ),
            Rule(
                outboundTag = "direct",
                ip = listOf(
                    "0.0.0.0/8",
                    "10.0.0.0/8",
                    "100.64.0.0/10",
                    "127.0.0.0/8",
                    "169.254.0.0/16",
                    "172.16.0.0/12",
                    "192.0.0.0/24",
                    "192.0.2.0/24",
                    "192.168.0.0/16",
                    "198.18.0.0/15",
                    "198.51.100.0/24",
                    "203.0.113.0/24",
                    "::1/128",
                    "fc00::/7",
                    "fe80::/10"
                )
            ),
            Rule(
                outboundTag = "direct",
                domain = listOf(
                    "regexp:.+\\.ir\$", "regexp:.+\\.ru\$",
                    "keyword:yandex", "keyword:mradx.net", "keyword:target.my.com",
                    "keyword:mail.ru", "keyword:unityads", "keyword:unity3d",
                    "domain:gameanalytics.com", "domain:yastatic.net"
                )
            )
        )
    }

    private fun <T> updateItems(items: List<T>?, action: () -> List<T>): List<T> {
        return (items?.toMutableList() ?: mutableListOf()).also { list ->
            list.addAll(action())
        }
    }
}
