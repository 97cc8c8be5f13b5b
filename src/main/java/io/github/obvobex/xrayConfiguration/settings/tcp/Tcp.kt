/*
 * Describes TCP transport settings for kotlinx.serialization; both fields default to null, so
 * input may omit either.
 */
package io.github.obvobex.xrayConfiguration.settings.tcp

import io.github.obvobex.xrayConfiguration.settings.tcp.header.Header
import kotlinx.serialization.Serializable

@Serializable
data class Tcp(
    val acceptProxyProtocol: Boolean? = null,
    val header: Header? = null,
)
