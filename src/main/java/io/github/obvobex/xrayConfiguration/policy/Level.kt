/*
 * Per-level policy covering timeouts, per-user traffic stats and buffer size. Every field is
 * optional and is dropped when null.
 */
package io.github.obvobex.xrayConfiguration.policy

import kotlinx.serialization.Serializable

@Serializable
data class Level(
    val handshake: Int? = null,
    val connIdle: Int? = null,
    val uplinkOnly: Int? = null,
    val downlinkOnly: Int? = null,
    val statsUserUplink: Boolean? = null,
    val statsUserDownlink: Boolean? = null,
    val bufferSize: Int? = null,
)
