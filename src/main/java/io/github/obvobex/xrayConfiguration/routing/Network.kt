/*
 * Networks a routing rule can match. TCP_UDP is written as the single string "tcp,udp".
 */
package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Network {
    @SerialName("tcp")
    TCP,

    @SerialName("udp")
    UDP,

    @SerialName("tcp,udp")
    TCP_UDP,
}
