/*
 * Describes SOCKS inbound settings as a kotlinx-serializable value; each property maps to the JSON
 * field of the same name.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SocksInboundConfigurationObject(
    val auth: Auth,
    val accounts: List<Account>? = null,
    val udp: Boolean,
    val ip: String? = null,
    val userLevel: Int? = null,
) : InboundConfigurationObject {
    @Serializable
    data class Account(
        val user: String,
        val pass: String,
    )

    @Serializable
    enum class Auth {
        /**
         * In JSON, each constant is written as the lowercase string in its SerialName, not as its
         * Kotlin name.
         */
        @SerialName("noauth")
        NOAUTH,

        @SerialName("password")
        PASSWORD,
    }
}
