/*
 * Serializable HTTP response description: version, status, reason, and headers mapping each name
 * to a list of values.
 */
package io.github.obvobex.xrayConfiguration.settings.tcp.header

import kotlinx.serialization.Serializable

@Serializable
data class Response(
    val version: String,
    val status: String,
    val reason: String,
    val headers: Map<String, List<String>>
)
