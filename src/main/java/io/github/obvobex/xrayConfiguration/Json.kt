package io.github.obvobex.xrayConfiguration

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Nulls are left out and other defaults are written, so the output is a valid Xray configuration.
 */
val json = Json {
    // Keys without a property here are skipped, so Xray fields not modeled do not fail decoding.
    ignoreUnknownKeys = true
    isLenient = true
    explicitNulls = false
    // Defaults are written, for example Rule.type as "field".
    encodeDefaults = true
}

/**
 * Enum constant whose serial name is [value]; throws when there is none.
 */
internal inline fun <reified T : Enum<T>> findBySerialName(value: String): T =
    enumValues<T>().first { serializer<T>().descriptor.getElementName(it.ordinal) == value }
