/*
 * Serializable VMess inbound settings holding a client list, a default level and a detour target,
 * for use wherever an InboundConfigurationObject is expected.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VmessInboundConfigurationObject(
    val clients: List<Client>,
    @SerialName("default") val default: Default,
    val detour: Detour
) : InboundConfigurationObject {
    /**
     * No field has a default value, so decoding fails unless id, level and email are all present.
     */
    @Serializable
    data class Client(
        val id: String,
        val level: Int,
        val email: String
    )

    @Serializable
    data class Default(
        val level: Int
    )

    @Serializable
    data class Detour(
        val to: String
    )
}
