package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.Serializable

/**
 * Constant names are the serialized values.
 */
@Serializable
enum class DomainStrategy {
    /**
     * With no SerialName, renaming a constant changes the value written.
     */
    AsIs, IPIfNonMatch, IPOnDemand
}
