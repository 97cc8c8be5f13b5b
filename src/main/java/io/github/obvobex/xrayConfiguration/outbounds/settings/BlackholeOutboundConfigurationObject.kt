package io.github.obvobex.xrayConfiguration.outbounds.settings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as {"response":{"type":...}}; response has no default, so decoding fails when the
 * field is absent rather than falling back to a type.
 */
@Serializable
public data class BlackholeOutboundConfigurationObject(
    public val response: Response,
) : OutboundConfigurationObject {

    /**
     * Allows not to send anything to the client and just "disconnect" it
     *
     * @param type The type how to response to the client
     */
    @Serializable
    public data class Response(public val type: Type) {

        @Serializable
        public enum class Type {

            /**
             * Disables any response. Just gracefully disconnects a client
             */
            @SerialName("none")
            NONE,

            /**
             * Responses with a HTTP 403 Access Denied
             */
            @SerialName("http")
            HTTP,
        }
    }
}
