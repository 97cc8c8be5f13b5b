package io.github.obvobex.xrayConfiguration.dns

import io.github.obvobex.xrayConfiguration.serializer.DnsHostsSerializer
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A host maps to one address (a JSON string) or to several (a JSON array), see DnsHostsSerializer.
 */
@Serializable(with = DnsHostsSerializer::class)
sealed interface DnsHosts {

    /**
     * Each value class holds one property; the serializer writes the bare string or list, not an
     * object.
     */
    @JvmInline
    value class DnsHostsServer(val server: String) : DnsHosts

    @JvmInline
    value class DnsHostsServers(val servers: List<String>) : DnsHosts
}
