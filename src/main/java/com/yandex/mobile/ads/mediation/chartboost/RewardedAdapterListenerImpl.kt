/*
 * Implements the rewarded adapter listener on top of the mediation rewarded listener. A dismissal
 * is handed to onRewardedAdDismissed. On a load failure, ErrorFactory builds an error from the
 * network code and optional message.
 */
package com.yandex.mobile.ads.mediation.chartboost

import com.monetization.ads.mediation.rewarded.MediatedRewardedAdapterListener
import com.yandex.mobile.ads.mediation.chartboost.RewardedAdapter.RewardedAdapterListener

internal class RewardedAdapterListenerImpl(
    private val adapterListener: MediatedRewardedAdapterListener,
    private val errorFactory: ErrorFactory,
) : RewardedAdapterListener {

    override fun onRewardedAdCompleted() {
        adapterListener
    }

    /**
     * The code and the nullable message are passed to createError unchanged.
     */
    override fun onAdLoadFailed(code: Int, message: String?) {
        adapterListener
        errorFactory.createError(code, message)
    }

    override fun onAdImpression() {
        adapterListener
    }

    override fun onRewardedAdClicked() {
        adapterListener
    }

    override fun onRewardedAdDismissed() {
        adapterListener.onRewardedAdDismissed()
    }

    override fun onRewardedAdLeftApplication() {
        adapterListener
    }

    override fun onRewardedAdLoaded() {
        adapterListener
    }

    override fun onRewardedAdShown() {
        adapterListener
    }
}
