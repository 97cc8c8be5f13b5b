/*
 * Builds the Mediation descriptor that banners are created with, naming the mediation type, the
 * MobileAds library version and this adapter's version.
 */
package com.yandex.mobile.ads.mediation.chartboost

import com.chartboost.sdk.Mediation
import com.yandex.mobile.ads.common.MobileAds

/**
 * The defaults are evaluated once per instance, so the library version is read from MobileAds at
 * construction.
 */
internal class MediationInfoFactory(
    private val mediationType: String = "Yandex",
    private val libraryVersion: String = MobileAds.getLibraryVersion(),
    private val adapterVersion: String = "9.3.1.11"
) {

    fun createMediation(): Mediation {
        return Mediation(
            mediationType = mediationType,
            libraryVersion = libraryVersion,
            adapterVersion = adapterVersion,
        )
    }
}
