/*
 * Builds the mediation adapter info from a fixed adapter version, the network name "bigoads", and
 * the SDK version read from the injected provider on each call.
 */
package com.yandex.mobile.ads.mediation.base

import com.monetization.ads.mediation.base.MediatedAdapterInfo

internal class BigoAdsAdapterInfoProvider(
    private val versionProvider: BigoAdsVersionProvider = BigoAdsVersionProvider()
) {
    fun getAdapterInfo(): MediatedAdapterInfo {
        return MediatedAdapterInfo.Builder()
            .setAdapterVersion("4.1.2.0")
            .setNetworkName(MEDIATION_NETWORK)
            .setNetworkSdkVersion(versionProvider.version)
            .build()
    }

    companion object {
        private const val MEDIATION_NETWORK = "bigoads"
    }
}
