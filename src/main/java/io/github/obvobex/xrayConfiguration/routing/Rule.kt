/*
 * A routing rule whose type defaults to "field". That default is written because the shared json
 * encodes defaults.
 */
package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.Serializable

@Serializable
data class Rule(
    val type: String = "field",
    val port: String? = null,
    val ip: List<String>? = null,
    val domain: List<String>? = null,
    val outboundTag: String? = null,
)
