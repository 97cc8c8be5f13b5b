package io.github.obvobex.xrayConfiguration.serializer

import io.github.obvobex.xrayConfiguration.inbounds.settings.InboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.OutboundConfigurationObject
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.jsonObject

/**
 * Xray reads "settings" as the plain object of the protocol, so the class discriminator ("type")
 * that sealed serialization adds is taken out. Reading settings back is not supported.
 */
object OutboundSettingsSerializer :
    JsonTransformingSerializer<OutboundConfigurationObject>(OutboundConfigurationObject.serializer()) {
    /**
     * Example: {"type": …, "servers": […]} becomes {"servers": […]}. jsonObject throws if the
     * settings were not written as an object.
     */
    override fun transformSerialize(element: JsonElement): JsonElement = JsonObject(element.jsonObject - "type")
}

object InboundSettingsSerializer :
    JsonTransformingSerializer<InboundConfigurationObject>(InboundConfigurationObject.serializer()) {
    /**
     * Removes "type" in the same way as for outbound settings.
     */
    override fun transformSerialize(element: JsonElement): JsonElement = JsonObject(element.jsonObject - "type")
}
