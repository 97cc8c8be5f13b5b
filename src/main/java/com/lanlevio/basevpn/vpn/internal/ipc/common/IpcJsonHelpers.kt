package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

internal fun <T> JsonDecoder.decodeJsonElement(deserializer: DeserializationStrategy<T>, element: JsonElement): T =
    json.decodeFromJsonElement(deserializer, element)

internal fun JsonEncoder.encodeJsonObject(value: JsonObject) = encodeJsonElement(value)
