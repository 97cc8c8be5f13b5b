/*
 * Serializable settings whose path and headers have no defaults, so decoding needs both; the other
 * fields default to null.
 */
package io.github.obvobex.xrayConfiguration.settings.ws

import kotlinx.serialization.Serializable

@Serializable
data class Ws(
    val acceptProxyProtocol: Boolean? = null,
    val path: String,
    val host: String? = null,
    val headers: Map<String, String>
)
