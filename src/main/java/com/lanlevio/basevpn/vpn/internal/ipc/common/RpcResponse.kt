/*
 * Carries one RPC reply, keyed by id, that holds exactly one of a result or an error, and converts
 * it to and from JSON by hand. Encoding writes the result's inner value straight under "result",
 * so the JSON has no type tag for it. Decoding first reads the result as a raw JSON object, then
 * picks OkResult or VpnState by the keys it contains. Both directions reject any encoder or
 * decoder that is not JSON. Every decoded reply goes through the constructor check, so a reply
 * with both or neither of result and error fails to decode.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

@Serializable(with = RpcResponse.Serializer::class)
data class RpcResponse(
    val id: String,
    val result: ResultPayload? = null,
    val error: RpcError? = null,
) {
    init {
        // Exactly one of the two must be set: a result with a null error passes, while both null
        // or both set throws IllegalArgumentException, also when deserialize builds the object.
        require((result == null) != (error == null)) {
            "Either result or error must be present"
        }
    }

    /**
     * Wraps the two result shapes so the serializer can pick the matching inner serializer; the
     * wrapper itself never appears in the JSON.
     */
    sealed interface ResultPayload {
        data class Ok(val value: OkResult) : ResultPayload
        data class State(val value: VpnState) : ResultPayload
    }

    object Serializer : KSerializer<RpcResponse> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("RpcResponse") {
            element("id", String.serializer().descriptor)
            // The result slot is described as an empty class because its shape varies; deserialize
            // reads it as a plain JsonObject instead.
            element("result", buildClassSerialDescriptor("Result"), isOptional = true)
            element("error", RpcError.serializer().descriptor, isOptional = true)
        }

        override fun serialize(encoder: Encoder, value: RpcResponse) {
            val jsonEncoder = encoder as? JsonEncoder
                ?: throw IllegalArgumentException("RpcResponse supports JSON encoding only")
            val json = jsonEncoder.json
            // Builds a JsonObject tree so the result can be written with the serializer that
            // matches its runtime type; a null result or error is left out rather than written as
            // null.
            val payload = buildJsonObject {
                put("id", json.encodeToJsonElement(String.serializer(), value.id))

                when (val result = value.result) {
                    is ResultPayload.Ok -> {
                        put("result", json.encodeToJsonElement(OkResult.serializer(), result.value))
                    }
                    is ResultPayload.State -> {
                        put("result", json.encodeToJsonElement(VpnState.serializer(), result.value))
                    }
                    null -> {}
                }

                value.error?.let {
                    put("error", json.encodeToJsonElement(RpcError.serializer(), it))
                }
            }
            jsonEncoder.encodeJsonElement(payload)
        }

        override fun deserialize(decoder: Decoder): RpcResponse {
            val jsonDecoder = decoder as? JsonDecoder
                ?: throw IllegalArgumentException("RpcResponse supports JSON decoding only")

            var id: String? = null
            var rawResult: JsonObject? = null
            var error: RpcError? = null
            // Fields may arrive in any order; the loop stores each one by its descriptor index
            // until DECODE_DONE.
            val composite = jsonDecoder.beginStructure(descriptor)
            while (true) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    0 -> id = composite.decodeStringElement(descriptor, 0)
                    1 -> rawResult = composite.decodeSerializableElement(
                        descriptor,
                        1,
                        JsonObject.serializer(),
                        null
                    )
                    2 -> error = composite.decodeSerializableElement(
                        descriptor,
                        2,
                        RpcError.serializer(),
                        null
                    )
                    CompositeDecoder.DECODE_DONE -> break
                    else -> throw SerializationException("Unknown index $index")
                }
            }
            composite.endStructure(descriptor)

            // Only id is checked here; a reply missing both result and error still reaches the
            // constructor, which rejects it.
            val resolvedId = id ?: throw SerializationException("Missing id")
            // The stored object is decoded with the outer decoder's Json instance, so the same
            // configuration applies to the nested payload.
            val result = rawResult?.let { decodeResult(jsonDecoder, it) }
            return RpcResponse(resolvedId, result, error)
        }

        // The payload type is inferred from the keys present in the raw result object.
        private fun decodeResult(
            jsonDecoder: JsonDecoder,
            payload: JsonObject,
        ): ResultPayload {
            val keys = payload.keys
            return when {
                // Ok is tested first, so an object with an "ok" key becomes OkResult even if it
                // also has state and sinceMs; an object with "state" and "sinceMs" becomes State,
                // and one with only "state" throws.
                keys.contains("ok") -> {
                    ResultPayload.Ok(
                        jsonDecoder.json.decodeFromJsonElement(
                            OkResult.serializer(),
                            payload
                        )
                    )
                }
                keys.contains("state") && keys.contains("sinceMs") -> {
                    ResultPayload.State(
                        jsonDecoder.json.decodeFromJsonElement(
                            VpnState.serializer(),
                            payload
                        )
                    )
                }
                else -> throw SerializationException("Unknown result payload: $payload")
            }
        }
    }
}
