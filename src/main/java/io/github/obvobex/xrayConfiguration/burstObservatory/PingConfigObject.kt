/*
 * Immutable kotlinx-serializable ping settings, with five fields that all lack defaults.
 */
package io.github.obvobex.xrayConfiguration.burstObservatory

import kotlinx.serialization.Serializable

/**
 * Interval and timeout stay unparsed strings, and only sampling is numeric.
 */
@Serializable
data class PingConfigObject(
    val destination: String,
    val connectivity: String,
    val interval: String,
    val sampling: Int,
    val timeout: String,
)
