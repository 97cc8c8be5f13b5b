/*
 * Sniffing for an inbound: whether it is on, and which sniffed protocols override the destination.
 */
package io.github.obvobex.xrayConfiguration.inbounds

import kotlinx.serialization.Serializable

@Serializable
data class Sniffing(
    val enabled: Boolean,
    val destinationOverride: List<Destination>? = null,
    val routeOnly: Boolean? = null,
)
