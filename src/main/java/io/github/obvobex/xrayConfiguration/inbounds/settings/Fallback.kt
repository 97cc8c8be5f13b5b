/*
 * Serializable fallback entry holding a single required integer dest.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.Serializable

@Serializable
data class Fallback(
	val dest: Int,
)
