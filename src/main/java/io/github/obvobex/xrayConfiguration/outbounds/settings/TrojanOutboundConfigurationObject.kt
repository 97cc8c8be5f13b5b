/*
 * Trojan outbound settings: a list of servers, each needing an address, port and password. email
 * and level are dropped when null.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import kotlinx.serialization.Serializable

@Serializable
data class TrojanOutboundConfigurationObject(
    val servers: List<Server>
) : OutboundConfigurationObject {

    @Serializable
    data class Server(
        val address: String,
        val port: Int,
        val password: String,
        val email: String? = null,
        val level: Int? = null,
    )
}
