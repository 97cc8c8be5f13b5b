/*
 * Reads ad settings from two maps: typed local extras passed in by the app and string-valued
 * server extras. A local value is used only when it already has the expected type, and server
 * numbers are parsed from strings. A missing or malformed value becomes null rather than an
 * exception. App and slot identifiers come from their own keys, with a slash-separated composite
 * key as the fallback.
 */
package com.yandex.mobile.ads.mediation.base

import org.json.JSONObject

class BigoAdsMediationDataParser private constructor(
    private val localExtras: Map<String, Any?>,
    private val serverExtras: Map<String, String?>
) {

    class Factory {
        fun create(
            localExtras: Map<String, Any?> = emptyMap(),
            serverExtras: Map<String, String?> = emptyMap(),
        ): BigoAdsMediationDataParser = BigoAdsMediationDataParser(localExtras, serverExtras)
    }

    fun parseBidId(): String? {
        return try {
            serverExtras[BIDDING_DATA]?.takeIf { it.isNotEmpty() }?.let {
                // getString throws when bid_id is absent; the catch turns that, like malformed
                // JSON, into null. An empty id or the literal text "null" also gives null.
                JSONObject(it).getString(BID_ID)?.takeIf { bid -> bid.isNotEmpty() && bid != FAIL_NULL_VALUE }
            }
        } catch (e: Exception) {
            null
        }
    }

    fun parseLocalAdHeight(): Int? {
        // This is a safe cast, not a conversion, so a Long or a String such as "320" under this
        // key yields null.
        return localExtras[AD_HEIGHT] as? Int
    }

    fun parseLocalAdWidth(): Int? {
        return localExtras[AD_WIDTH] as? Int
    }

    fun parseServerAdHeight(): Int? {
        // Non-numeric text such as "320dp" yields null through toIntOrNull.
        return serverExtras[AD_HEIGHT]?.toIntOrNull()
    }

    fun parseServerAdWidth(): Int? {
        return serverExtras[AD_WIDTH]?.toIntOrNull()
    }

    fun parseUserConsent(): Boolean? {
        return localExtras[USER_CONSENT] as? Boolean
    }


    fun parseBigoAdsIdentifiers(): BigoAdsIdentifiers? {
        var appId = serverExtras[APP_ID]
        var slotId = serverExtras[SLOT_ID]

        // The composite key is read only when either direct id is null or empty, and then it
        // replaces both ids; for example "123/456" gives app 123 and slot 456.
        if (appId.isNullOrEmpty() || slotId.isNullOrEmpty()) {
            serverExtras[COMPOSITE_ID]?.split(DELIMITER)?.let { identifiers ->
                if (identifiers.size == 2) {
                    appId = parseCompositeParameter(identifiers[0])
                    slotId = parseCompositeParameter(identifiers[1])
                }
            }
        }

        return createIdentifier(appId, slotId)
    }

    private fun createIdentifier(appId: String?, slotId: String?): BigoAdsIdentifiers? {
        return if (appId != null && slotId != null) {
            BigoAdsIdentifiers(appId, slotId)
        } else {
            null
        }
    }

    private fun parseCompositeParameter(parameter: String?): String? {
        return if (parameter.isNullOrEmpty()) {
            null
        } else {
            parameter
        }
    }

    companion object {
        private const val AD_HEIGHT = "height"
        private const val AD_WIDTH = "width"
        private const val APP_ID = "app_id"
        private const val BID_ID = "bid_id"
        private const val COMPOSITE_ID = "composite_id"
        private const val DELIMITER = "/"
        private const val SLOT_ID = "slot_id"
        private const val USER_CONSENT = "user_consent"
        private const val BIDDING_DATA = "bidding_data"

        private const val FAIL_NULL_VALUE = "null"
    }
}
