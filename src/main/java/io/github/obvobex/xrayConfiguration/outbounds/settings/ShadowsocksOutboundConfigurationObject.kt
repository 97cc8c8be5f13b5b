/*
 * Serializable settings for a Shadowsocks outbound, holding a list of servers; it implements
 * OutboundConfigurationObject and reuses the inbound Method type.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import io.github.obvobex.xrayConfiguration.inbounds.settings.Method
import kotlinx.serialization.Serializable

@Serializable
data class ShadowsocksOutboundConfigurationObject(
    val servers: List<Server>
) : OutboundConfigurationObject {

    /**
     * When decoding, fields with a null default may be absent, but address, port, method and
     * password must be present.
     */
    @Serializable
    data class Server(
        val email: String? = null,
        val address: String,
        val port: Int,
        val method: Method,
        val password: String,
        val uot: Boolean? = null,
        val level: Int? = null
    )
}
