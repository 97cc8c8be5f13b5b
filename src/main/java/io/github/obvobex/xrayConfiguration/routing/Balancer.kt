/*
 * A routing balancer made of its tag, outbound selectors and an optional strategy.
 */
package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.Serializable

@Serializable
data class Balancer(
    val tag: String,
    val selector: List<String>,
    val strategy: Strategy? = null,
)
