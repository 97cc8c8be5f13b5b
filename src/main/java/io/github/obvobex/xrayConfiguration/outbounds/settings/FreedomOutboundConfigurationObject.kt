/*
 * Settings for the "freedom" outbound. Only an optional domain strategy from
 * settings.DomainStrategy is kept.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import io.github.obvobex.xrayConfiguration.settings.DomainStrategy
import kotlinx.serialization.Serializable

@Serializable
data class FreedomOutboundConfigurationObject(
    val domainStrategy: DomainStrategy? = null,
) : OutboundConfigurationObject
