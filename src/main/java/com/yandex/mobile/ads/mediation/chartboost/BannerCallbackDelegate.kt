/*
 * Sits between the Chartboost banner and the adapter's callback. The banner is created with this
 * delegate before the callback exists, and setCallback fills the callback in afterwards. Of the
 * SDK events, only impressions reach the callback.
 */
package com.yandex.mobile.ads.mediation.chartboost

import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent

internal class BannerCallbackDelegate : BannerCallback {

    /**
     * Stays null until setCallback runs, so the safe call drops an impression that arrives
     * earlier.
     */
    private var callback: BannerCallback? = null

    fun setCallback(callback: ChartboostBannerAdapter.BannerCallbackAdapter) {
        this.callback = callback
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        callback
    }

    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        callback
    }

    override fun onAdRequestedToShow(event: ShowEvent) {
        callback
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        callback
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        callback?.onImpressionRecorded(event)
    }
}
