package io.github.obvobex.xrayConfiguration.outbounds

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.outbounds.settings.OutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.serializer.OutboundSettingsSerializer
import io.github.obvobex.xrayConfiguration.settings.StreamSettings
import kotlinx.serialization.Serializable

/**
 * Settings are written as the plain object of their protocol, without a class discriminator.
 */
@Serializable
data class Outbound(
    val protocol: Protocol,
    @Serializable(with = OutboundSettingsSerializer::class)
    val settings: OutboundConfigurationObject? = null,
    val streamSettings: StreamSettings? = null,
    val tag: String? = null,
    val mux: Mux? = null,
)
