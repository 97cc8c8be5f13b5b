/*
 * Provides a serializable sealed base type for outbound settings, implementable only within this
 * package and module.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import kotlinx.serialization.Serializable

@Serializable
sealed interface OutboundConfigurationObject
