/*
 * The routing domain matching algorithm, written as "hybrid" or "linear".
 */
package io.github.obvobex.xrayConfiguration.routing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DomainMatcher {
    @SerialName("hybrid")
    HYBRID,

    @SerialName("linear")
    LINEAR,
}
