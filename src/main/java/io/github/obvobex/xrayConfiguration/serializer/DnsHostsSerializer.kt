/*
 * Reads and writes DnsHosts as either a JSON string or an array of strings. The shape of the JSON
 * element decides which case is used, because the two value classes share no discriminator.
 */
package io.github.obvobex.xrayConfiguration.serializer

import io.github.obvobex.xrayConfiguration.dns.DnsHosts
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray

/**
 * DnsHostsServer is a plain JSON string, DnsHostsServers a JSON array of strings.
 */
object DnsHostsSerializer : KSerializer<DnsHosts> {
    /**
     * The JsonElement descriptor suits a value that may be either a string or an array.
     */
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: DnsHosts) = when (value) {
        is DnsHosts.DnsHostsServer -> encoder.encodeString(value.server)
        is DnsHosts.DnsHostsServers -> encoder.encodeSerializableValue(ListSerializer(String.serializer()), value.servers)
    }

    override fun deserialize(decoder: Decoder): DnsHosts {
        // The cast limits this serializer to Json. With any other decoder it throws
        // ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        return if (element is JsonPrimitive) {
            DnsHosts.DnsHostsServer(element.content)
        } else {
            // Anything that is not a primitive is treated as an array. An object throws from
            // jsonArray, and an array item that is not a primitive throws ClassCastException. For
            // example, ["a","b"] gives DnsHostsServers(["a","b"]).
            DnsHosts.DnsHostsServers(element.jsonArray.map { (it as JsonPrimitive).content })
        }
    }
}
