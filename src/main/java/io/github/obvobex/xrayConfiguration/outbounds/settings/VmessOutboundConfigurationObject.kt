/*
 * VMess outbound settings: a list of vnext servers whose users have an id and a cipher. The cipher
 * comes from the nested Security enum, not from settings.Security.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import io.github.obvobex.xrayConfiguration.findBySerialName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VmessOutboundConfigurationObject(
    val vnext: List<Server>
) : OutboundConfigurationObject {

    @Serializable
    data class Server(
        val address: String,
        val port: Int,
        val users: List<User>
    ) {
        @Serializable
        data class User(
            val id: String,
            val security: Security,
            val level: Int? = null,
        )

        /**
         * A VMess-only cipher enum. Its constants are written under their lowercase Xray names.
         */
        @Serializable
        enum class Security {
            @SerialName("auto")
            AUTO,

            @SerialName("aes-128-gcm")
            AES_128_GCM,

            @SerialName("chacha20-poly1305")
            CHACHA20_POLY1305,

            @SerialName("none")
            NONE,

            @SerialName("zero")
            ZERO;

            companion object {
                /**
                 * find maps a serial name such as "aes-128-gcm" to AES_128_GCM and throws
                 * NoSuchElementException for an unknown name.
                 */
                fun find(value: String): Security = findBySerialName(value)
            }
        }
    }
}
