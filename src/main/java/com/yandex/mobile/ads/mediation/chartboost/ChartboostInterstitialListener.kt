/*
 * Implements the interstitial adapter listener on top of the mediation interstitial listener. A
 * dismissal is passed straight through with onInterstitialDismissed. On a load failure,
 * ErrorFactory builds an error from the network's code and optional message.
 */
package com.yandex.mobile.ads.mediation.chartboost

import com.monetization.ads.mediation.interstitial.MediatedInterstitialAdapter
import com.yandex.mobile.ads.mediation.chartboost.InterstitialAdapter.InterstitialAdapterListener

internal class ChartboostInterstitialListener(
    private val adapterListener: MediatedInterstitialAdapter.MediatedInterstitialAdapterListener,
    private val errorFactory: ErrorFactory,
) : InterstitialAdapterListener {

    /**
     * The message may be null, and createError receives it unchanged.
     */
    override fun onAdLoadFailed(code: Int, message: String?) {
        adapterListener
        errorFactory.createError(code, message)
    }

    override fun onAdImpression() {
        adapterListener
    }

    override fun onInterstitialClicked() {
        adapterListener
    }

    override fun onInterstitialDismissed() {
        adapterListener.onInterstitialDismissed()
    }

    override fun onInterstitialLeftApplication() {
        adapterListener
    }

    override fun onInterstitialLoaded() {
        adapterListener
    }

    override fun onInterstitialShown() {
        adapterListener
    }
}
