/*
 * Models a DNS server entry as one of two forms: a structured server object or a bare string.
 */
package io.github.obvobex.xrayConfiguration.dns

import io.github.obvobex.xrayConfiguration.serializer.DnsServerSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Polymorphic
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Encoding and decoding of both forms are routed through DnsServerSerializer.
 */
@Serializable(with = DnsServerSerializer::class)
@Polymorphic
sealed interface DnsServer {

    /**
     * Every field is nullable and defaults to null, so any subset may be present.
     */
    @Serializable
    data class CustomDnsServer(
        val address: String? = null,
        val port: Int? = null,
        val domains: List<String>? = null,
        val expectIPs: List<String>? = null,
        val skipFallback: Boolean? = null,
        val clientIP: String? = null,
        val queryStrategy: QueryStrategy? = null
    ) : DnsServer

    @JvmInline
    value class DirectDnsServer(val server: String) : DnsServer
}
