/*
 * Same two string fields as Bridge, but a separate type, so the two never mix.
 */
package io.github.obvobex.xrayConfiguration.reverse

import kotlinx.serialization.Serializable

@Serializable
data class Portal(val tag: String, val domain: String)
