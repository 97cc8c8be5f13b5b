/*
 * Serializable policy holding Level entries keyed by string, plus one System value.
 */
package io.github.obvobex.xrayConfiguration.policy

import kotlinx.serialization.Serializable

@Serializable
data class Policy(
    val levels: Map<String, Level>,
    val system: System
)
