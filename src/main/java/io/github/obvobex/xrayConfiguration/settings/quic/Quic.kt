/*
 * Serializable settings that group a Security value, a key string and a Header.
 */
package io.github.obvobex.xrayConfiguration.settings.quic

import kotlinx.serialization.Serializable

@Serializable
data class Quic(
    val security: Security,
    val key: String,
    val header: Header
)
