/*
 * Turns Bigo Ads SDK errors and local load problems into MediatedAdRequestError values that carry
 * a mediation code and a message. SDK errors have their code mapped through a fixed table, and
 * their message is built from the code and the text. The other methods use fixed codes 1 or 2,
 * with messages built from constants or from the given arguments.
 */
package com.yandex.mobile.ads.mediation.base

import com.monetization.ads.mediation.base.MediatedAdRequestError
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdSize

internal class BigoAdsErrorFactory {
    fun createBigoError(error: AdError): MediatedAdRequestError {
        // Example: Bigo code 1003 with message "x" yields the message "1003: x" and mediation code
        // 3.
        val message = "${error.code}: ${error.message}"
        return MediatedAdRequestError(
            convertBigoCodeToYandexCode(error.code),
            message
        )
    }

    fun createBannerNullError(): MediatedAdRequestError {
        return MediatedAdRequestError(1, BANNER_IS_NULL)
    }

    fun createFailedToLoadError(message: String?): MediatedAdRequestError {
        return MediatedAdRequestError(2, message)
    }

    fun createBannerInvalidParametersError(
        identifiers: BigoAdsIdentifiers?,
        size: AdSize?
    ): MediatedAdRequestError {
        // Null identifiers or size appear in the message as the text null.
        val message = "$INVALID_AD_REQUEST_PARAMETERS" +
                ": identifiers = $identifiers, size = $size"
        return MediatedAdRequestError(2, message)
    }

    fun createFullscreenInvalidParametersError(
        identifiers: BigoAdsIdentifiers?
    ): MediatedAdRequestError {
        val message = "$INVALID_AD_REQUEST_PARAMETERS" +
                ": identifiers = $identifiers"
        return MediatedAdRequestError(2, message)
    }

    fun createInternalError(message: String?): MediatedAdRequestError {
        return MediatedAdRequestError(1, message)
    }

    /**
     * Converts Bigo Ads error codes to mediation error codes.
     *
     * @param bigoErrorCode Bigo Ads error code.
     * @return [Int] mediation error code.
     */
    private fun convertBigoCodeToYandexCode(bigoErrorCode: Int): Int {
        // Listed 1000-series codes map to 1, 2, 3 or 4, and all listed 2000-series codes map to 1;
        // any other value, such as 1008 or a negative code, falls to 0.
        return when(bigoErrorCode) {
            1000,
            1002,
            1005,
            1006 -> 1
            1001,
            1007 -> 2
            1003 -> 3
            1004 -> 4
            2000,
            2001,
            2002,
            2003,
            2004,
            2005 -> 1
            else -> 0
        }
    }

    companion object {
        private const val BANNER_IS_NULL =
            "Failed to load ad - banner view is null"
        private const val INVALID_AD_REQUEST_PARAMETERS =
            "Invalid ad request parameters: "
    }
}
