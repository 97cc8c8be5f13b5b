/*
 * Holds VLESS inbound settings as a serializable data class, where only decryption has a default,
 * "none".
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.Serializable

@kotlinx.serialization.Serializable
data class VlessInboundConfigurationObject(
    val clients : List<Client>,
    val decryption : String = "none",
    val fallbacks : List<Fallback>
) : InboundConfigurationObject {
    /**
     * Every client entry must supply all four fields, since none has a default value.
     */
    @Serializable
    data class Client(val id : String, val level : Int, val email:String, val flow : String)
}
