/*
 * Models Trojan inbound settings as serializable lists of clients and fallbacks, typed as an
 * InboundConfigurationObject.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.Serializable

@Serializable
data class TrojanInboundConfigurationObject(
    val clients: List<Client>,
    val fallbacks: List<Fallback>
) : InboundConfigurationObject {
    /**
     * No client field has a default, so decoding requires all three.
     */
    @Serializable
    data class Client(
        val password: String,
        val email: String,
        val level: Int
    )
}
