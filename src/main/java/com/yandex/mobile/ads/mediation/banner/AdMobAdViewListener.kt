/*
 * Relays Google Mobile Ads banner events to the mediated banner listener: clicks and impressions
 * pass straight through, an opened ad is reported as leaving the application, and load failures
 * carry a code first mapped by the error converter.
 */
package com.yandex.mobile.ads.mediation.banner

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.yandex.mobile.ads.mediation.base.AdMobAdapterErrorConverter

class AdMobAdViewListener(
    private var adView: AdView?,
    private val adMobAdapterErrorConverter: AdMobAdapterErrorConverter,
    private var mediatedBannerAdapterListener: MediatedBannerAdapter.MediatedBannerAdapterListener?
) : AdListener() {

    override fun onAdClicked() {
        mediatedBannerAdapterListener?.onAdClicked()
    }

    override fun onAdClosed() {
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        val errorCode = adMobAdapterErrorConverter.convertAdMobErrorCode(loadAdError.code)
        mediatedBannerAdapterListener?.onAdFailedToLoad(errorCode)
    }

    override fun onAdImpression() {
        mediatedBannerAdapterListener?.onAdImpression()
    }

    override fun onAdLoaded() {
    }

    override fun onAdOpened() {
        mediatedBannerAdapterListener?.onAdLeftApplication()
    }

    /**
     * Clears both references so later SDK callbacks reach no listener, since each forwarding call
     * goes through a safe call on the nullable listener.
     */
    fun invalidate() {
        mediatedBannerAdapterListener = null
        adView = null
    }
}
