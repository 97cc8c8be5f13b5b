/*
 * Immutable serializable value holding a tag and a domain; neither field is optional when decoded.
 */
package io.github.obvobex.xrayConfiguration.reverse

import kotlinx.serialization.Serializable

@Serializable
data class Bridge(val tag: String, val domain: String)
