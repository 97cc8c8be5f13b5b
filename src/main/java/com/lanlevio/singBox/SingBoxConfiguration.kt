package com.lanlevio.singBox

import com.lanlevio.basevpn.vpn.platform.configuration.IVpnConfiguration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** A sing-box JSON configuration, kept as the raw string. */
class SingBoxConfiguration private constructor(val rawConfiguration: String) : IVpnConfiguration {
    companion object {
        /** Throws [IllegalArgumentException] for a blank or non-JSON-object config. */
        fun fromRaw(raw: String): SingBoxConfiguration {
            require(raw.isNotBlank()) { "Empty sing-box configuration" }
            // Any parse exception counts as invalid, so malformed JSON, arrays and bare scalars
            // all fail this same check.
            require(runCatching { Json.parseToJsonElement(raw) is JsonObject }.getOrDefault(false)) {
                "sing-box configuration is not a JSON object"
            }
            return SingBoxConfiguration(raw)
        }
    }
}
