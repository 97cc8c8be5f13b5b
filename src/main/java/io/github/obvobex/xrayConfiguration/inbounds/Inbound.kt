/*
 * One listening inbound. Its address is written under the key "listen", and port and protocol are
 * required. The settings go through InboundSettingsSerializer, which removes the "type"
 * discriminator so that only the protocol's own object is written.
 */
package io.github.obvobex.xrayConfiguration.inbounds

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.inbounds.settings.InboundConfigurationObject
import io.github.obvobex.xrayConfiguration.serializer.InboundSettingsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Inbound(
    @SerialName("listen")
    val address: String? = null,
    val port: Int,
    val protocol: Protocol,
    val tag: String? = null,
    val sniffing: Sniffing? = null,
    @Serializable(with = InboundSettingsSerializer::class)
    val settings: InboundConfigurationObject? = null,
)
