/*
 * VLESS outbound settings. There is a list of vnext servers, and each server has users. Each user
 * has an id, an encryption value taken from the shared settings.Security enum, a required flow and
 * an optional level.
 */
package io.github.obvobex.xrayConfiguration.outbounds.settings

import io.github.obvobex.xrayConfiguration.findBySerialName
import io.github.obvobex.xrayConfiguration.settings.Security
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VlessOutboundConfigurationObject(
    val vnext: List<Server>
) : OutboundConfigurationObject {

    @Serializable
    data class Server(
        val address: String,
        val port: Int,
        val users: List<User>
    ) {
        /**
         * VLESS has no encryption of its own, so encryption is "none".
         */
        @Serializable
        data class User(
            val id: String,
            val encryption: Security,
            val flow: Flow,
            val level: Int? = null,
        ) {
            /**
             * Flow values written as their Xray names. A flow has no default, so every user must
             * set one.
             */
            @Serializable
            enum class Flow {
                @SerialName("")
                EMPTY,

                @SerialName("xtls-rprx-vision")
                XTLS_RPRX_VISION,

                @SerialName("xtls-rprx-vision-udp443")
                XTLS_RPRX_VISION_UDP443;

                companion object {
                    /**
                     * Lookup by serial name: find("xtls-rprx-vision") gives XTLS_RPRX_VISION, and
                     * an unknown name throws NoSuchElementException.
                     */
                    fun find(value: String): Flow = findBySerialName(value)
                }
            }
        }
    }
}
