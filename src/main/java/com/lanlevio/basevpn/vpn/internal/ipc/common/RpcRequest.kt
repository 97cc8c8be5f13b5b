/*
 * Models an RPC request as an id, a method and a payload that depends on the method, carried as a
 * JSON object with "id", "method" and optional "params". The serializer accepts JSON only.
 * Decoding reads the keys in any order and keeps "params" as a raw JsonObject. Once the method is
 * known, decodePayload turns the params into StartParams or StopParams, while STATE gets
 * Payload.None and ignores any params sent. Encoding builds the object directly and leaves out
 * "params" for Payload.None.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * RPC-запрос по IPC.
 */
@Serializable(with = RpcRequest.Serializer::class)
data class RpcRequest(
    val id: String,
    val method: RpcMethod,
    val payload: Payload,
) {

    /**
     * Each method has one payload kind: None for STATE, while Start and Stop wrap their parameter
     * objects.
     */
    sealed interface Payload {
        data object None : Payload
        data class Start(val params: StartParams) : Payload
        data class Stop(val params: StopParams) : Payload
    }

    object Serializer : KSerializer<RpcRequest> {
        override val descriptor = buildClassSerialDescriptor("RpcRequest") {
            element<String>("id")
            element<RpcMethod>("method")
            // With isOptional, decoding can finish without a "params" key. Whether start or stop
            // actually carry it is checked after the loop, in decodePayload.
            element("params", buildClassSerialDescriptor("Params"), isOptional = true)
        }

        // Параметры обязательны для методов, которым они нужны.
        private fun <T> decodePayload(
            decoder: JsonDecoder,
            params: JsonObject?,
            serializer: KSerializer<T>,
            name: String,
        ): T {
            // For example, {"id":"1","method":"start"} arrives here with params null and fails
            // with "Missing start params".
            if (params == null) {
                throw SerializationException("Missing $name")
            }
            // Using the decoder's own Json instance means the same configuration applies to the
            // nested params.
            return decoder.json.decodeFromJsonElement(serializer, params)
        }

        override fun deserialize(decoder: Decoder): RpcRequest {
            val jsonDecoder = decoder as? JsonDecoder
                ?: throw IllegalArgumentException("RpcRequest supports JSON decoding only")
            var id: String? = null
            var method: RpcMethod? = null
            var params: JsonObject? = null
            // Keys may come in any order, so values are gathered into nullable locals first, and
            // required ones are checked after the structure ends.
            jsonDecoder.decodeStructure(descriptor) {
                while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> id = decodeStringElement(descriptor, index)
                        1 -> method = decodeSerializableElement(descriptor, index, RpcMethod.serializer())
                        2 -> params = decodeSerializableElement(descriptor, index, JsonObject.serializer())
                        else -> throw SerializationException("Unknown index $index")
                    }
                }
            }
            val idValue = id ?: throw SerializationException("Missing id")
            val methodValue = method ?: throw SerializationException("Missing method")
            // This when has no else, so adding an RpcMethod constant stops compilation until it is
            // mapped here. STATE never reads params, even if they are present.
            val payload = when (methodValue) {
                RpcMethod.START -> Payload.Start(decodePayload(jsonDecoder, params, StartParams.serializer(), "start params"))
                RpcMethod.STOP -> Payload.Stop(decodePayload(jsonDecoder, params, StopParams.serializer(), "stop params"))
                RpcMethod.STATE -> Payload.None
            }
            return RpcRequest(idValue, methodValue, payload)
        }

        /**
         * The "params" serializer is chosen by the payload subtype, while "method" is written from
         * value.method as given.
         */
        override fun serialize(encoder: Encoder, value: RpcRequest) {
            val jsonEncoder = encoder as? JsonEncoder
                ?: throw IllegalArgumentException("RpcRequest supports JSON encoding only")
            val json = jsonEncoder.json
            val payload = buildJsonObject {
                put("id", json.encodeToJsonElement(String.serializer(), value.id))
                put("method", json.encodeToJsonElement(RpcMethod.serializer(), value.method))
                when (val payload = value.payload) {
                    // Leaving out "params" here round-trips only for STATE; start and stop
                    // requires params when decoded.
                    Payload.None -> Unit
                    is Payload.Start -> put("params", json.encodeToJsonElement(StartParams.serializer(), payload.params))
                    is Payload.Stop -> put("params", json.encodeToJsonElement(StopParams.serializer(), payload.params))
                }
            }
            jsonEncoder.encodeJsonElement(payload)
        }
    }
}
