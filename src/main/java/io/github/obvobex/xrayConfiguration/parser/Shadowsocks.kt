package io.github.obvobex.xrayConfiguration.parser

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.inbounds.settings.Method
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.ShadowsocksOutboundConfigurationObject
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 *  Parse URI config
 *
 *  @param [uri] config string.
 *  @param [tag] tag string.
 *
 *  @return [Outbound].
 */
@OptIn(ExperimentalEncodingApi::class)
internal fun shadowsocks(uri: String, tag: String = "proxy"): Outbound {
    val encoded = uri.substringAfter("//").substringBeforeLast("@")
    val server = uri.substringAfter("@").substringBeforeLast(":")
    val port = uri.substringAfterLast(":").substringBeforeLast("#")

    val authData = Base64.decode(encoded).decodeToString().split(":")

    // An unknown method name becomes null here, which requireNotNull below turns into an
    // IllegalArgumentException.
    val method = authData.getOrNull(0)?.let { runCatching { Method.find(it) }.getOrNull() }
    val password = authData.getOrNull(1).orEmpty()

    return Outbound(
        protocol = Protocol.SHADOWSOCKS,
        settings = ShadowsocksOutboundConfigurationObject(
            listOf(
                ShadowsocksOutboundConfigurationObject.Server(
                    address = server,
                    port = port.toIntOrNull() ?: 443,
                    method = requireNotNull(method),
                    password = password
                )
            )
        ),
        tag = tag
    )
}
