/*
 * Describes optional HTTP inbound settings for kotlinx serialization, where every field defaults
 * to null so any may be absent when decoding.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import kotlinx.serialization.Serializable

@Serializable
data class HttpInboundConfigurationObject(
    val timeout: Int? = null,
    val accounts: List<Account>? = null,
    val allowTransparent: Boolean? = null,
    val userLevel: Int? = null,
) : InboundConfigurationObject{
    /**
     * Each account needs both user and pass, and decoding fails if either is missing.
     */
    @Serializable
    data class Account(
        val user : String,
        val pass : String,
    )
}
