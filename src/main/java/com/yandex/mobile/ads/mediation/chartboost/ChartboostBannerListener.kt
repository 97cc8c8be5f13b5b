/*
 * Implements the adapter-side banner listener on top of the mediation banner listener and an
 * ErrorFactory; on a load failure, the factory turns the Chartboost code and message into an
 * error.
 */
package com.yandex.mobile.ads.mediation.chartboost

import android.view.View
import com.monetization.ads.mediation.banner.MediatedBannerAdapter
import com.yandex.mobile.ads.mediation.chartboost.BannerAdapter.BannerAdapterListener

internal class ChartboostBannerListener(
    private val adapterListener: MediatedBannerAdapter.MediatedBannerAdapterListener,
    private val errorFactory: ErrorFactory,
) : BannerAdapterListener {

    /**
     * The code and message come from BannerCallbackAdapter.onAdLoaded, and the message may be
     * null.
     */
    override fun onAdLoadFailed(code: Int, message: String?) {
        adapterListener
        errorFactory.createError(code, message)
    }

    override fun onAdClicked() {
        adapterListener
    }

    override fun onAdImpression() {
        adapterListener
    }

    override fun onAdLeftApplication() {
        adapterListener
    }

    override fun onAdLoaded(view: View) {
        adapterListener
    }
}
