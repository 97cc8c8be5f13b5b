/*
 * Loads a Chartboost banner for the mediation layer. loadAd initializes the SDK and creates the
 * banner with a callback delegate. It then wires the delegate to a BannerCallbackAdapter, which
 * logs SDK events and passes load failures to the listener. The adapter keeps the banner it
 * created last, so destroy can detach it and drop the reference.
 */
package com.yandex.mobile.ads.mediation.chartboost

import android.content.Context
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
import com.yandex.mobile.ads.mediation.chartboost.BannerAdapter.BannerAdapterListener

internal class ChartboostBannerAdapter(
    private val context: Context,
    private val size: Banner.BannerSize,
    private val chartboostInitializer: ChartboostInitializer,
    private val bannerAdFactory: BannerAdFactory,
    private val chartboostMediationInfoFactory: MediationInfoFactory,
    private val chartboostAdLoader: AdLoader,
) : BannerAdapter {

    /**
     * Holds only the banner from the latest loadAd call; a new load overwrites an earlier banner
     * without detaching it.
     */
    private var banner: Banner? = null

    /**
     * A second call, or a call before any load, does nothing because the field is then null.
     */
    override fun destroy() {
        banner?.detach()
        banner = null
    }

    fun loadAd(
        appId: String,
        appSignature: String,
        location: String,
        isChildDirected: Boolean?,
        hasUserConsent: Boolean?,
        listener: ChartboostBannerListener,
    ) {
        // Runs before the banner is created and passes the app id, the signature and the nullable
        // child-directed and consent flags.
        chartboostInitializer.initialize(context, appId, appSignature, isChildDirected, hasUserConsent)

        val delegate = BannerCallbackDelegate()
        val mediation = chartboostMediationInfoFactory.createMediation()
        val banner = bannerAdFactory.createBanner(
            context = context,
            location = location,
            size = size,
            listener = delegate,
            mediation = mediation
        )
        // The delegate must exist when the banner is built, but the adapter it forwards to needs
        // the banner, so the two are joined after creation.
        delegate.setCallback(BannerCallbackAdapter(listener, banner))

        this.banner = banner

        // Reports the first window attach through BannerAttachListener, which then removes itself.
        banner.addOnAttachStateChangeListener(BannerAttachListener(banner))

        chartboostAdLoader.addCleanup(banner) {
            listener
            banner
        }
    }

    /**
     * Receives the delegate's events and takes the location for its log lines from event.ad.
     */
    class BannerCallbackAdapter(
        listener: ChartboostBannerListener,
        bannerView: Banner
    ) : BannerCallback {

        private val listener: BannerAdapterListener = listener
        private val bannerView: View = bannerView

        override fun onAdClicked(event: ClickEvent, error: ClickError?) {
            val location = event.ad.location
            if (error != null) {
                ChartboostLogger.log("Banner ad failed \"$location\" to click with error: $error")
            } else {
                listener
            }
        }

        override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
            val location = event.ad.location
            if (error != null) {
                ChartboostLogger.log("Banner ad failed \"$location\" to load with error: $error")
                // Passes the numeric value of the Chartboost error code and the cause's message,
                // which is null when the error has no exception.
                listener.onAdLoadFailed(error.code.errorCode, error.exception?.message)
            } else {
                ChartboostLogger.log("Banner ad loaded: $location")
                listener
                bannerView
            }
        }

        override fun onAdRequestedToShow(event: ShowEvent) {
            ChartboostLogger.log("Banner ad requested to shown $event")
        }

        override fun onAdShown(event: ShowEvent, error: ShowError?) {
            val location = event.ad.location
            if (error != null) {
                ChartboostLogger.log("Banner ad failed \"$location\" to show with error: $error")
            } else {
                ChartboostLogger.log("Banner  ad shown, location: \"$location\"")
            }
        }

        override fun onImpressionRecorded(event: ImpressionEvent) {
            listener
        }
    }
}
