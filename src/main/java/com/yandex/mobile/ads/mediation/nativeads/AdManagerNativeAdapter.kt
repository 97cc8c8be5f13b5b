/*
 * Specializes the Google native adapter for the Ad Manager network. Every collaborator factory
 * passes unchanged to GoogleNativeAdapter, and the only addition is a request-parameter
 * configurator. A load first lets that configurator apply the parsed mediation data, then calls
 * VNRSy.a() if the base class's nativeAdLoader is set.
 */
package com.yandex.mobile.ads.mediation.nativeads

import T4.VNRSy
import com.yandex.mobile.ads.mediation.base.AdManagerRequestParametersConfigurator
import com.yandex.mobile.ads.mediation.base.GoogleAdapterErrorConverter
import com.yandex.mobile.ads.mediation.base.GoogleAdapterInfoProvider
import com.yandex.mobile.ads.mediation.base.GoogleMediationDataParser
import com.yandex.mobile.ads.mediation.base.GoogleMediationDataParserFactory
import com.yandex.mobile.ads.mediation.base.GoogleMediationNetwork

@Suppress("UNUSED")
internal class AdManagerNativeAdapter @JvmOverloads constructor(
    infoProvider: GoogleAdapterInfoProvider = GoogleAdapterInfoProvider(),
    errorConverter: GoogleAdapterErrorConverter = GoogleAdapterErrorConverter(),
    dataParserFactory: GoogleMediationDataParserFactory = GoogleMediationDataParserFactory(),
    mediatedAdAssetsCreator: GoogleMediatedAdAssetsCreator = GoogleMediatedAdAssetsCreator(),
    adListenerFactory: GoogleAdListenerFactory = GoogleAdListenerFactory(),
    adLoadedListenerFactory: GoogleAdLoadedListenerFactory = GoogleAdLoadedListenerFactory(),
    nativeAdOptionsFactory: GoogleNativeAdOptionsFactory = GoogleNativeAdOptionsFactory(),
    nativeAdLoaderFactory: GoogleNativeAdLoaderFactory = GoogleNativeAdLoaderFactory(),
    private val paramsConfigurator: AdManagerRequestParametersConfigurator =
        AdManagerRequestParametersConfigurator()
) : GoogleNativeAdapter(
    infoProvider,
    errorConverter,
    dataParserFactory,
    mediatedAdAssetsCreator,
    adListenerFactory,
    adLoadedListenerFactory,
    nativeAdOptionsFactory,
    nativeAdLoaderFactory
) {
    /**
     * Overrides the base class's network value with ADMANAGER.
     */
    override val googleMediationNetwork = GoogleMediationNetwork.ADMANAGER

    override fun loadAd(mediationDataParser: GoogleMediationDataParser) {
        // Runs before the loader check, so parameters are configured even when nativeAdLoader is
        // null.
        paramsConfigurator.configureRequestParameters(mediationDataParser)
        if (nativeAdLoader != null) {
            VNRSy.a()
        }
    }
}
