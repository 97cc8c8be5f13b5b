/*
 * Turns a VMess share link, whose part after "://" is Base64-encoded JSON, into a single-server
 * Outbound. The JSON is read into TempVmess through the shared json instance, and each field is
 * mapped onto the server, user and stream settings, with defaults where a field is absent.
 */
package io.github.obvobex.xrayConfiguration.parser

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.json
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.VmessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.settings.Network
import io.github.obvobex.xrayConfiguration.settings.Security
import io.github.obvobex.xrayConfiguration.settings.StreamSettings
import io.github.obvobex.xrayConfiguration.settings.tls.Tls
import io.github.obvobex.xrayConfiguration.settings.ws.Ws
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

/**
 * The opt-in is required because kotlin.io.encoding.Base64 is marked experimental.
 */
@OptIn(ExperimentalEncodingApi::class)
fun vmess(uri: String, tag: String = "proxy"): Outbound {
    val base64String = uri.substringAfter("://")
    // Invalid Base64, or JSON that does not fit TempVmess, throws here and is not caught, so the
    // caller receives the exception.
    val data = Base64.decode(base64String)
        .decodeToString()
        .run { json.decodeFromString<TempVmess>(this) }

    // The network is always WS, and TLS is chosen whenever tls is present at all; scy takes
    // precedence over security, with AUTO as the fallback. Address and id default to empty strings
    // and port to 443.
    return Outbound(
        protocol = Protocol.VMESS,
        settings = VmessOutboundConfigurationObject(
            listOf(VmessOutboundConfigurationObject.Server(
                data.add ?: "",
                data.port ?: 443,
                listOf(VmessOutboundConfigurationObject.Server.User(
                    data.id ?: "",
                    (data.scy ?: data.security)?.let { VmessOutboundConfigurationObject.Server.Security.find(it) }
                        ?: VmessOutboundConfigurationObject.Server.Security.AUTO,
                    8
                ))
            ))
        ),
        streamSettings = StreamSettings(
            network = Network.WS,
            security = if (data.tls != null) Security.TLS else Security.NONE,
            tls = Tls(
                serverName = data.sni,
                allowInsecure = false,
                fingerprint = data.fp
            ).takeIf { data.tls != null },
            ws = Ws(
                path = data.path ?: "",
                headers = mapOf("Host" to (data.host ?: "")),
            )
        ),
        tag = tag
    )
}
