package io.github.obvobex.xrayConfiguration.settings

import io.github.obvobex.xrayConfiguration.settings.reality.Reality
import io.github.obvobex.xrayConfiguration.settings.tcp.Tcp
import io.github.obvobex.xrayConfiguration.settings.tls.Tls
import io.github.obvobex.xrayConfiguration.settings.ws.Ws
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The first four parameters are passed by position (parser/Trojan.kt), so keep their order.
 */
@Serializable
data class StreamSettings(
    val network: Network? = null,
    val security: Security? = null,
    @SerialName("tlsSettings")
    val tls: Tls? = null,
    @SerialName("tcpSettings")
    val tcp: Tcp? = null,
    @SerialName("realitySettings")
    val reality: Reality? = null,
    @SerialName("wsSettings")
    val ws: Ws? = null,
)
