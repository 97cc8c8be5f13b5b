/*
 * Connects InMobi interstitials to the mediation interstitial and bidder-token contracts by
 * delegating the work. Loading, showing, readiness and invalidation go to a shared fullscreen
 * adapter, and token requests go to a bidder token loader. By default both are built around the
 * same initializer and data parser instances.
 */
package com.yandex.mobile.ads.mediation.interstitial

import android.app.Activity
import android.content.Context
import com.monetization.ads.mediation.base.MediatedAdRequestError
import com.monetization.ads.mediation.base.MediatedAdapterInfo
import com.monetization.ads.mediation.base.MediatedBidderTokenLoadListener
import com.monetization.ads.mediation.base.MediatedBidderTokenLoader
import com.monetization.ads.mediation.interstitial.MediatedInterstitialAdapter
import com.yandex.mobile.ads.mediation.base.InMobiBidderTokenLoader
import com.yandex.mobile.ads.mediation.base.InMobiInitializer
import com.yandex.mobile.ads.mediation.base.InMobiMediationDataParser
import com.yandex.mobile.ads.mediation.fullscreen.InMobiFullscreenAdapter

/**
 * InMobi implementation of [MediatedInterstitialAdapter].
 *
 * @param inMobiFullscreenAdapter Common logic for InMobi full screen ad.
 * @param bidderTokenLoader Load bidder token.
 */
class InMobiInterstitialAdapter
    /**
     * JvmOverloads generates Java constructors for the trailing defaults. A caller who passes its
     * own fullscreen adapter and token loader leaves the initializer and parser arguments unused.
     */
    @JvmOverloads
    constructor(
        initializer: InMobiInitializer = InMobiInitializer(),
        dataParser: InMobiMediationDataParser = InMobiMediationDataParser(),
        private val inMobiFullscreenAdapter: InMobiFullscreenAdapter =
            InMobiFullscreenAdapter(
                inMobiInitializer = initializer,
                inMobiMediationDataParser = dataParser,
            ),
        private val bidderTokenLoader: InMobiBidderTokenLoader =
            InMobiBidderTokenLoader(
                initializer = initializer,
                dataParser = dataParser,
            ),
    ) : MediatedInterstitialAdapter(), MediatedBidderTokenLoader {
        override fun getAdapterInfo(): MediatedAdapterInfo = inMobiFullscreenAdapter.adapterInfo

        // Readiness is not tracked in this class; it comes entirely from the fullscreen adapter.
        override fun isLoaded(): Boolean {
            return inMobiFullscreenAdapter.isLoaded()
        }

        override fun loadBidderToken(
            context: Context,
            extras: Map<String, String>,
            listener: MediatedBidderTokenLoadListener,
        ) {
            bidderTokenLoader.loadBidderToken(context, extras, listener)
        }

        override fun loadInterstitial(
            context: Context,
            listener: MediatedInterstitialAdapterListener,
            localExtras: MutableMap<String, Any?>,
            serverExtras: MutableMap<String, String?>,
        ) {
            // Errors that the fullscreen adapter reports through this callback become load
            // failures on the mediation listener.
            val sdkInitializationListener =
                object : InMobiFullscreenAdapter.FullscreenAdapterListener {
                    override fun onAdapterError(requestError: MediatedAdRequestError) {
                        listener.onInterstitialFailedToLoad(requestError)
                    }
                }
            // Each load wraps the mediation listener in a new InMobiInterstitialAdListener. The
            // fullscreen adapter receives both listeners and both extras maps.
            inMobiFullscreenAdapter.loadFullscreen(
                context = context,
                mediatedAdMobListener = sdkInitializationListener,
                listener = InMobiInterstitialAdListener(mediatedInterstitialAdapterListener = listener),
                localExtras = localExtras,
                serverExtras = serverExtras,
            )
        }

        override fun onInvalidate() {
            inMobiFullscreenAdapter.onInvalidate()
        }

        // Showing uses the same fullscreen adapter instance that loadInterstitial used, so the
        // loaded ad is held there.
        override fun showInterstitial(activity: Activity) {
            inMobiFullscreenAdapter.showInterstitial(activity)
        }

        /**
         * Disables automatic impression tracking.
         */
        fun shouldTrackImpressionAutomatically(): Boolean {
            // Returns the constant false on every call.
            return false
        }
    }
