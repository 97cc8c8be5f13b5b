/*
 * Serializable wrapper holding one type string, which Quic nests as its header field.
 */
package io.github.obvobex.xrayConfiguration.settings.quic

import kotlinx.serialization.Serializable

@Serializable
data class Header(
    val type: String
) {
}
