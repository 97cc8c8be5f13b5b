/*
 * Holds SOCKS outbound settings as serializable nested data: a list of servers, each with an
 * address, a port and its users.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import kotlinx.serialization.Serializable

@Serializable
public data class SocksOutboundConfigurationObject(
    val servers: List<Server>
) : OutboundConfigurationObject {
    @Serializable
    public data class Server(
        val address: String,
        val port: Int,
        val users: List<User>
    ) {
        /**
         * The property names user, pass and level are used as the serialized field names.
         */
        @Serializable
        public data class User(
            val user: String,
            val pass: String,
            val level: Int
        )
    }
}
