/*
 * Forwards Bigo interstitial events to the mediation adapter listener and converts Bigo errors
 * through the error factory. It also records whether a load has succeeded, which callers read
 * through isLoaded.
 */
package com.yandex.mobile.ads.mediation.interstitial

import com.monetization.ads.mediation.base.MediatedAdRequestError
import com.monetization.ads.mediation.interstitial.MediatedInterstitialAdapter
import com.yandex.mobile.ads.mediation.base.BigoAdsErrorFactory
import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener

/**
 * Interstitial ad loading listener.
 *
 * @param errorFactory Factory for converting mediated errors to errors description in Yandex terms.
 */
class BigoAdsInterstitialListener(
    private val mediatedInterstitialAdapterListener: MediatedInterstitialAdapter.MediatedInterstitialAdapterListener,
    private val errorFactory: BigoAdsErrorFactory,
) : AdInteractionListener {
    /**
     * Only onAdLoaded sets this and nothing resets it, so it stays true after a close or a later
     * error.
     */
    private var isLoaded = false

    fun isLoaded(): Boolean {
        return isLoaded
    }

    override fun onAdClicked() {
        mediatedInterstitialAdapterListener.onInterstitialClicked()
        // A click is reported twice, first as a click and then as leaving the application.
        mediatedInterstitialAdapterListener.onInterstitialLeftApplication()
    }

    override fun onAdClosed() {
        mediatedInterstitialAdapterListener.onInterstitialDismissed()
    }

    override fun onAdError(error: AdError) {
        // Bigo errors are converted and passed to the public overload, so both error paths end as
        // a load failure.
        onAdError(errorFactory.createBigoError(error))
    }

    fun onAdError(error: MediatedAdRequestError) {
        mediatedInterstitialAdapterListener.onInterstitialFailedToLoad(error)
    }

    override fun onAdImpression() {
        mediatedInterstitialAdapterListener.onAdImpression()
    }

    fun onAdLoaded() {
        // The flag is set before the listener is notified, so a listener that calls isLoaded
        // inside the callback already sees true.
        isLoaded = true
        mediatedInterstitialAdapterListener.onInterstitialLoaded()
    }

    override fun onAdOpened() {
        mediatedInterstitialAdapterListener.onInterstitialShown()
    }
}
