/*
 * Describes this adapter to the mediation layer with a fixed adapter version, the network name and
 * the Chartboost SDK version.
 */
package com.yandex.mobile.ads.mediation.chartboost

import com.monetization.ads.mediation.base.MediatedAdapterInfo

internal class ChartboostAdapterInfoProvider(
    private val chartboostVersionProvider: ChartboostVersionProvider,
) {

    /**
     * A null or blank SDK version is reported as the literal text "null".
     */
    fun createAdapterInfo(): MediatedAdapterInfo {
        return MediatedAdapterInfo.Builder()
            .setAdapterVersion("9.3.1.11")
            .setNetworkName("chartboost")
            .setNetworkSdkVersion(chartboostVersionProvider.getSdkVersion().takeUnless { it.isNullOrBlank() } ?: "null")
            .build()
    }
}
