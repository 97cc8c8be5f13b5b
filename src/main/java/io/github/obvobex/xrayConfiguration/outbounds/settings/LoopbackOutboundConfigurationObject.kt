/*
 * Declares the serializable outbound settings object for loopback, carrying only the target
 * inbound's tag.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import kotlinx.serialization.Serializable

@Serializable
data class LoopbackOutboundConfigurationObject(
    val inboundTag: String
)
