/*
 * Sniffed protocols that may override an inbound's destination, written as "http" or "tls".
 */
package io.github.obvobex.xrayConfiguration.inbounds

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Destination {
    @SerialName("http")
    HTTP,

    @SerialName("tls")
    TLS,
}
