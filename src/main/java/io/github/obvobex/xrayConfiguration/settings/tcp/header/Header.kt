/*
 * Header settings; type is required when decoding, while request and response default to null.
 */
package io.github.obvobex.xrayConfiguration.settings.tcp.header

import kotlinx.serialization.Serializable

@Serializable
data class Header(
    val type: String,
    val request: Request? = null,
    val response: Response? = null,
)
