/*
 * Describes a serializable Shadowsocks inbound: one password, method, level and network, plus an
 * optional list of clients.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import io.github.obvobex.xrayConfiguration.routing.Network
import kotlinx.serialization.Serializable

@Serializable
data class ShadowsocksInboundConfigurationObject(
    val clients: List<Client>? = null,
    val password: String,
    val method: Method,
    val level: Int,
    val email: String? = null,
    val network: Network
) : InboundConfigurationObject {
    /**
     * Per-client entry; here email is required, unlike the outer object's.
     */
    @Serializable
    data class Client(
        val password: String,
        val method: Method,
        val level: Int,
        val email: String
    )
}
