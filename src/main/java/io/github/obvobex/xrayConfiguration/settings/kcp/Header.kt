/*
 * Serializable header settings in the kcp package, holding one required type string.
 */
package io.github.obvobex.xrayConfiguration.settings.kcp

import kotlinx.serialization.Serializable

@Serializable
data class Header(
    val type: String,
)
