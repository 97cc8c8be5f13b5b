/*
 * Stream transports for streamSettings.network, each written under its Xray name; for example,
 * HTTP_UPGRADE is written as "httpupgrade". find maps such a name back and throws for an unknown
 * one.
 */
package io.github.obvobex.xrayConfiguration.settings

import io.github.obvobex.xrayConfiguration.findBySerialName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Network {
    @SerialName("tcp")
    TCP,

    @SerialName("kcp")
    KCP,

    @SerialName("ws")
    WS,

    @SerialName("httpupgrade")
    HTTP_UPGRADE,

    @SerialName("grpc")
    GRPC;

    companion object {
        fun find(value: String): Network = findBySerialName(value)
    }
}
