/*
 * Lists the domain strategy choices; kotlinx.serialization writes and reads each one by its exact
 * constant name.
 */
package io.github.obvobex.xrayConfiguration.settings

import kotlinx.serialization.Serializable

@Serializable
enum class DomainStrategy {
    AsIs,
    UseIP,
    UseIPv4,
    UseIPv6
}
