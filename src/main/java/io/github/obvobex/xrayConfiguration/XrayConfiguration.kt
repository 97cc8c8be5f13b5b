/*
 * Root of an Xray configuration, made of five optional sections that the shared json instance
 * turns into the text Xray reads. A section left null is dropped from the output. domain() goes
 * through the outbound settings to find the host to connect to.
 */
package io.github.obvobex.xrayConfiguration

import io.github.obvobex.xrayConfiguration.dns.Dns
import io.github.obvobex.xrayConfiguration.inbounds.Inbound
import io.github.obvobex.xrayConfiguration.log.Log
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.ShadowsocksOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.TrojanOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.VlessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.VmessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.routing.Routing
import kotlinx.serialization.Serializable

@Serializable
data class XrayConfiguration(
    val log: Log? = null,
    val dns: Dns? = null,
    val routing: Routing? = null,
    val inbounds: List<Inbound>? = null,
    val outbounds: List<Outbound>? = null,
) {
    /**
     * The shared json instance is used instead of the default Json, so defaults such as Rule.type
     * and Tls.allowInsecure are written.
     */
    fun raw(): String = json.encodeToString(serializer(), this)

    /**
     * Host of the first proxy server among the outbounds, or null when none has one.
     */
    fun domain(): String? = outbounds?.firstNotNullOfOrNull {
        // Only the four proxy settings types have servers. Freedom settings, other settings and
        // null settings give null, and the search moves on to the next outbound. For example,
        // outbounds [freedom, vless with vnext host h] give h.
        when (val settings = it.settings) {
            is ShadowsocksOutboundConfigurationObject -> settings.servers.firstOrNull()?.address
            is TrojanOutboundConfigurationObject -> settings.servers.firstOrNull()?.address
            is VlessOutboundConfigurationObject -> settings.vnext.firstOrNull()?.address
            is VmessOutboundConfigurationObject -> settings.vnext.firstOrNull()?.address
            else -> null
        }
    }
}
