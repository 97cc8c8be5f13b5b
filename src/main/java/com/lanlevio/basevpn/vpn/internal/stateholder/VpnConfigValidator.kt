/*
 * Checks a VPN config's raw text and returns null when it passes or a short error string when it
 * fails. validate runs blank, length and JSON checks in that order and stops at the first failure.
 * validateJsonSyntax is reached only when the trimmed text opens like JSON.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnConfig
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Validates VPN configuration before it is sent to the VPN service process.
 *
 * Checks for blank content, excessive size, and malformed JSON.
 * Returns a human-readable error description on failure, or `null` on success.
 */
internal class VpnConfigValidator(
    private val maxConfigSizeChars: Int,
    private val maxJsonErrorMessageLength: Int,
) {
    fun validate(config: VpnConfig): String? {
        val raw = config.raw
        return when {
            // Blank covers empty and whitespace-only text, so text made only of spaces gives
            // "empty config" before the size check is reached.
            raw.isBlank() -> "empty config"
            // Length is measured on the untrimmed text, so leading and trailing whitespace count
            // toward the limit.
            raw.length > maxConfigSizeChars ->
                "config too large: ${raw.length} chars (max $maxConfigSizeChars)"
            else -> {
                val trimmed = raw.trim()
                // Only text opening with a brace or bracket is parsed. Any other non-blank text
                // within the size limit passes without a syntax check.
                if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                    validateJsonSyntax(trimmed)?.let { error ->
                        "malformed JSON: $error"
                    }
                } else {
                    null
                }
            }
        }
    }

    private fun validateJsonSyntax(content: String): String? {
        return try {
            val element: JsonElement = Json.parseToJsonElement(content)
            if (element !is JsonObject && element !is JsonArray) {
                "expected JSON object or array, got ${element::class.simpleName}"
            } else {
                null
            }
        } catch (e: SerializationException) {
            val message = e.message ?: "unknown parse error"
            // A long parser message is cut to the limit plus "...". With a limit of 100, a
            // 250-character message becomes its first 100 characters followed by three dots.
            if (message.length > maxJsonErrorMessageLength) {
                "${message.take(maxJsonErrorMessageLength)}..."
            } else {
                message
            }
        } catch (e: IllegalArgumentException) {
            // Unlike the SerializationException path, this message is returned without truncation.
            e.message ?: "invalid JSON structure"
        }
    }
}
