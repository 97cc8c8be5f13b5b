/*
 * Wraps one tag string, serialized by kotlinx.serialization under the key tag.
 */
package io.github.obvobex.xrayConfiguration.outbounds

import kotlinx.serialization.Serializable

@Serializable
data class Proxy(
    val tag: String,
)
