/*
 * Serializable inbound settings implementing InboundConfigurationObject; only address must be
 * given.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import io.github.obvobex.xrayConfiguration.routing.Network
import kotlinx.serialization.Serializable

/**
 * Every other property defaults to null and may be omitted.
 */
@Serializable
data class DokoDemoInboundConfigurationObject(
	val address: String,
	val port: Int? = null,
	val network: Network? = null,
	val timeout: Int? = null,
	val followRedirect: Boolean? = null,
	val userLevel: Int? = null,
) : InboundConfigurationObject
