/*
 * Serializable data class holding selector strings, a probe URL, an interval kept as text, and a
 * concurrency flag.
 */
package io.github.obvobex.xrayConfiguration.observatory

import kotlinx.serialization.Serializable

@Serializable
data class ObservatoryObject(
    val subjectSelector: List<String>,
    val probeUrl: String,
    val probeInterval: String,
    val enableConcurrency: Boolean
)
