/*
 * Holds domain socket settings as one serializable record; decoding fails when path, abstract or
 * padding is missing, since none has a default.
 */
package io.github.obvobex.xrayConfiguration.settings.ds

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DomainSocket(
    @SerialName("path")
    val path: String,
    @SerialName("abstract")
    val `abstract`: Boolean,
    @SerialName("padding")
    val padding: Boolean
)
