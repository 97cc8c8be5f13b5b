/*
 * TLS client settings. allowInsecure defaults to false and is always written, because the shared
 * json encodes defaults.
 */
package io.github.obvobex.xrayConfiguration.settings.tls

import kotlinx.serialization.Serializable

@Serializable
data class Tls(
    val serverName: String? = null,
    val allowInsecure: Boolean = false,
    val alpn: List<String>? = null,
    val fingerprint: String? = null,
)
