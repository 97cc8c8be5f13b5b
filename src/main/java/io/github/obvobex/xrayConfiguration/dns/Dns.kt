/*
 * The DNS section holds fixed host mappings keyed by domain and the servers to query.
 */
package io.github.obvobex.xrayConfiguration.dns

import kotlinx.serialization.Serializable

@Serializable
data class Dns(
    val hosts: Map<String, DnsHosts>? = null,
    val servers: List<DnsServer>? = null,
)
