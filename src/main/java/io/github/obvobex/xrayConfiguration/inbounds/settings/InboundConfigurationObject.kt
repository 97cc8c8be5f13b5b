/*
 * Sealed parent of inbound settings, so serialization resolves concrete subclasses
 * polymorphically.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.Serializable

@Serializable
sealed interface InboundConfigurationObject
