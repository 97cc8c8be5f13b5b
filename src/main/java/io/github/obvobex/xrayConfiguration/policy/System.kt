/*
 * System policy switches for counting inbound and outbound traffic in each direction. Null
 * switches are dropped.
 */
package io.github.obvobex.xrayConfiguration.policy

import kotlinx.serialization.Serializable

@Serializable
data class System(
    val statsInboundUplink: Boolean? = null,
    val statsInboundDownlink: Boolean? = null,
    val statsOutboundUplink: Boolean? = null,
    val statsOutboundDownlink: Boolean? = null,
)
