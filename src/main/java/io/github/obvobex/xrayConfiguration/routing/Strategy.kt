package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.Serializable

/**
 * Algorithm used to choose a specific outbound in load balancing.
 *
 * @property type The type of the strategy, "leastLoad" by default.
 */
@Serializable
data class Strategy(
    val type: String = "leastLoad"
)
