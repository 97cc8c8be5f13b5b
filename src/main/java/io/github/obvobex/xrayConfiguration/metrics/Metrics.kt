/*
 * Holds one tag string as a data class that kotlinx.serialization can encode.
 */
package io.github.obvobex.xrayConfiguration.metrics

import kotlinx.serialization.Serializable

@Serializable
data class Metrics(
    val tag: String
)
