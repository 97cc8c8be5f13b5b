/*
 * Serializable singleton with no properties, so it encodes as an empty structure.
 */
package io.github.obvobex.xrayConfiguration.stats

import kotlinx.serialization.Serializable

@Serializable
object Stats
