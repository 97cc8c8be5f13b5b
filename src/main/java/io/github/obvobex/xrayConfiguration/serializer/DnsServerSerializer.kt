/*
 * Reads and writes DnsServer either as a bare string (DirectDnsServer) or as a full object
 * (CustomDnsServer). The shape of the JSON element decides which case is used.
 */
package io.github.obvobex.xrayConfiguration.serializer

import io.github.obvobex.xrayConfiguration.dns.DnsServer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * DirectDnsServer is a plain JSON string, CustomDnsServer a JSON object.
 */
object DnsServerSerializer : KSerializer<DnsServer> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: DnsServer) = when (value) {
        is DnsServer.DirectDnsServer -> encoder.encodeString(value.server)
        is DnsServer.CustomDnsServer -> encoder.encodeSerializableValue(DnsServer.CustomDnsServer.serializer(), value)
    }

    override fun deserialize(decoder: Decoder): DnsServer {
        // The smart cast gives access to decoder.json, so the object case is decoded with the same
        // Json settings as the rest of the document.
        decoder as JsonDecoder
        val element = decoder.decodeJsonElement()
        return if (element is JsonPrimitive) {
            DnsServer.DirectDnsServer(element.content)
        } else {
            decoder.json.decodeFromJsonElement(DnsServer.CustomDnsServer.serializer(), element)
        }
    }
}
