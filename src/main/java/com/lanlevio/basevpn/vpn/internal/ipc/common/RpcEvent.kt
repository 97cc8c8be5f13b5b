/*
 * Models a push event as an event type plus a typed payload, sent over IPC as one JSON object with
 * "event" and "data" keys. The serializer works only with kotlinx JSON encoders and decoders. On
 * decoding it reads both keys in either order and keeps "data" as a raw JsonObject. Only after the
 * loop does it choose the payload type from the event type and decode the object with the same
 * Json instance. On encoding it builds the JSON object by hand and writes it as a single element,
 * e.g. {"event":"state","data":{...}}.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Push-события.
 */
@Serializable(with = RpcEvent.Serializer::class)
data class RpcEvent(
    val event: RpcEventType,
    val payload: Payload,
) {

    sealed interface Payload {
        data class State(val value: VpnState) : Payload
    }

    object Serializer : KSerializer<RpcEvent> {
        /**
         * The element names must match the JSON keys, because decodeElementIndex maps "event" to
         * index 0 and "data" to index 1 through this descriptor.
         */
        override val descriptor = buildClassSerialDescriptor("RpcEvent") {
            element("event", RpcEventType.serializer().descriptor)
            // The empty class descriptor only reserves the slot; the real content is checked
            // later, when it is decoded as VpnState.
            element("data", buildClassSerialDescriptor("Data"))
        }

        override fun deserialize(decoder: Decoder): RpcEvent {
            // Any non-JSON format fails here with IllegalArgumentException, not
            // SerializationException.
            val jsonDecoder = decoder as? JsonDecoder
                ?: throw IllegalArgumentException("RpcEvent supports JSON decoding only")
            var event: RpcEventType? = null
            var data: JsonObject? = null
            jsonDecoder.decodeStructure(descriptor) {
                while (true) {
                    when (val index = decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break
                        0 -> event = decodeSerializableElement(descriptor, index, RpcEventType.serializer())
                        // The value must be a JSON object, or JsonObject decoding fails before any
                        // VpnState parsing.
                        1 -> data = decodeSerializableElement(descriptor, index, JsonObject.serializer())
                        else -> throw SerializationException("Unknown index $index")
                    }
                }
            }
            val eventValue = event ?: throw SerializationException("Missing event type")
            val dataValue = data ?: throw SerializationException("Missing data payload")
            // This when has no else, so adding an RpcEventType constant stops compilation until a
            // payload branch is added here.
            val payload = when (eventValue) {
                RpcEventType.STATE -> Payload.State(
                    jsonDecoder.json.decodeFromJsonElement(VpnState.serializer(), dataValue)
                )
            }
            return RpcEvent(eventValue, payload)
        }

        /**
         * The "data" key follows the payload's subtype, while "event" is written from value.event
         * as given.
         */
        override fun serialize(encoder: Encoder, value: RpcEvent) {
            val jsonEncoder = encoder as? JsonEncoder
                ?: throw IllegalArgumentException("RpcEvent supports JSON encoding only")
            val json = jsonEncoder.json
            val payload = buildJsonObject {
                put("event", json.encodeToJsonElement(RpcEventType.serializer(), value.event))
                when (val data = value.payload) {
                    is Payload.State -> put("data", json.encodeToJsonElement(VpnState.serializer(), data.value))
                }
            }
            jsonEncoder.encodeJsonElement(payload)
        }
    }
}
