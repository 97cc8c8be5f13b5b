/*
 * Lists query strategies for CustomDnsServer, serialized under the constant names as written.
 */
package io.github.obvobex.xrayConfiguration.dns

import kotlinx.serialization.Serializable

@Serializable
enum class QueryStrategy {
    UseIP, UseIPv4, UseIPv6
}
