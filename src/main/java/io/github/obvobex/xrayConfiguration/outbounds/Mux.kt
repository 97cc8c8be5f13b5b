/*
 * Four mux settings, each serialized by kotlinx.serialization under its own property name.
 */
package io.github.obvobex.xrayConfiguration.outbounds

import kotlinx.serialization.Serializable

@Serializable
data class Mux(
    val enabled: Boolean,
    val concurrency: Int,
    val xudpConcurrency: Int,
    val xudpProxyUDP443: String
)
