/*
 * REALITY client settings. Every field is required, so each one is always written.
 */
package io.github.obvobex.xrayConfiguration.settings.reality

import kotlinx.serialization.Serializable

@Serializable
data class Reality(
    val show: Boolean,
    val serverName: String,
    val fingerprint: String,
    val publicKey: String,
    val shortId: String,
    val spiderX: String,
)
