/*
 * Bridges Chartboost banner callbacks to the mediation adapter listener. Load results become
 * onAdLoaded or onAdFailedToLoad, successful clicks become a click plus a left-application report,
 * impressions pass straight through, and show events are only logged. The bannerAd field must be
 * assigned before the load callback arrives, because a successful load reports that instance. The
 * class also listens for view attach state and unregisters itself on the first attach.
 */
package com.yandex.mobile.ads.mediation.banner

import T4.VNRSy
import android.view.View
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.monetization.ads.mediation.banner.MediatedBannerAdapter.MediatedBannerAdapterListener
import com.yandex.mobile.ads.mediation.base.ChartboostAdapterErrorFactory
import com.yandex.mobile.ads.mediation.base.ChartboostPublicLogger.logD

/**
 * Listener for ad callbacks.
 *
 * @param adapterListener An adapter listener.
 */
internal class ChartboostBannerAdListener(
    private val adapterListener: MediatedBannerAdapterListener,
    private val errorFactory: ChartboostAdapterErrorFactory
) : BannerCallback, View.OnAttachStateChangeListener {

    /**
     * Banner handed to the adapter listener on a successful load; if it is still null then, the
     * load is reported as a failure instead.
     */
    var bannerAd: Banner? = null

    /**
     * A click with an error is only logged; a successful click reports onAdClicked and then
     * onAdLeftApplication, in that order.
     */
    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        val location = event.ad.location
        if (error != null) {
            logD("Banner ad failed \"$location\" to click with error: $error")
        } else {
            adapterListener.onAdClicked()
            adapterListener.onAdLeftApplication()
        }
    }

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        val location = event.ad.location
        if (error != null) {
            logD("Banner ad failed \"$location\" to load with error: $error")
            adapterListener.onAdFailedToLoad(errorFactory.convertCacheError(error))
        } else {
            logD("Banner ad loaded: $location")
            // A successful cache with no assigned banner still fails, using the factory's
            // banner-null error rather than the cache error.
            bannerAd?.let {
                adapterListener.onAdLoaded(it)
            } ?: run {
                adapterListener.onAdFailedToLoad(errorFactory.createBannerNullError())
            }
        }
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        logD("Banner ad requested to shown $event")
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        val location = event.ad.location
        if (error != null) {
            logD("Banner ad failed \"$location\" to show with error: $error")
        } else {
            logD("Banner  ad shown, location: \"$location\"")
        }
    }

    /**
     * Forwarded without inspecting the event, so every recorded impression reaches the adapter
     * listener.
     */
    override fun onImpressionRecorded(event: ImpressionEvent) {
        adapterListener.onAdImpression()
    }

    override fun onViewAttachedToWindow(view: View) {
        if (bannerAd != null) {
            VNRSy.a()
        } else {
            logD("Banner ad is null on show")
        }
        // Removing itself means later attaches of the same view no longer reach this listener;
        // detach events are ignored either way.
        view.removeOnAttachStateChangeListener(this)
    }

    override fun onViewDetachedFromWindow(view: View) {
        // no-op
    }
}
