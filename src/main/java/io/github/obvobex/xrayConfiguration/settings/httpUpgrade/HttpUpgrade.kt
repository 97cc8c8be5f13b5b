/*
 * Immutable HTTP upgrade settings record serialized by kotlinx.serialization; decoding fails if
 * any field is missing, since none has a default.
 */
package io.github.obvobex.xrayConfiguration.settings.httpUpgrade

import kotlinx.serialization.Serializable

@Serializable
data class HttpUpgrade(
    val acceptProxyProtocol: Boolean,
    val path: String,
    val host: String,
    val headers: Map<String, String>,
)
