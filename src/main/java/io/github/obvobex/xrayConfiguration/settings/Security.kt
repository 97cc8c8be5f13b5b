/*
 * Stream security layer for streamSettings.security: none, tls or reality. find looks up a
 * constant by that lowercase name and throws when none matches.
 */
package io.github.obvobex.xrayConfiguration.settings

import io.github.obvobex.xrayConfiguration.findBySerialName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Security {
    @SerialName("none")
    NONE,

    @SerialName("tls")
    TLS,

    @SerialName("reality")
    REALITY;

    companion object {
        fun find(value: String): Security = findBySerialName(value)
    }
}
