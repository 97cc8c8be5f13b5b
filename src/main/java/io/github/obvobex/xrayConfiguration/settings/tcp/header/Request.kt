/*
 * Serializable HTTP request description: version, method, optional path list defaulting to null,
 * and headers mapping each name to a list of values.
 */
package io.github.obvobex.xrayConfiguration.settings.tcp.header

import kotlinx.serialization.Serializable

@Serializable
data class Request(
    val version: String,
    val method: String,
    val path: List<String>? = null,
    val headers: Map<String, List<String>>
)
