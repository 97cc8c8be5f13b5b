/*
 * Acts as the load callback for a Google Mobile Ads rewarded ad and later shows the held ad. Load
 * failures go to the rewarded error handler along with the adapter listener. Showing attaches a
 * full-screen content callback and an earned-reward callback, both built once at construction
 * around that same listener.
 */
package com.yandex.mobile.ads.mediation.rewarded

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdMobRewardedAdController(
    private val adMobRewardedErrorHandler: AdMobRewardedErrorHandler,
    private val mediatedRewardedAdapterListener: MediatedRewardedAdapterListener
) :
    RewardedAdLoadCallback() {

    private val adMobRewardedAdCallback = AdMobRewardedAdCallback(
        adMobRewardedErrorHandler, mediatedRewardedAdapterListener
    )

    private val adMobEarnedRewardCallback = AdMobEarnedRewardCallback(
        mediatedRewardedAdapterListener
    )

    private var rewardedAd: RewardedAd? = null

    val isLoaded get() = rewardedAd != null


    override fun onAdLoaded(rewardedAd: RewardedAd) {

    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        adMobRewardedErrorHandler.handleOnAdFailedToLoad(loadAdError, mediatedRewardedAdapterListener)
    }

    /**
     * Does nothing while no ad is held; the content callback is set before show so full-screen
     * events raised by show reach the listener.
     */
    fun showRewardedAd(activity: Activity) {
        rewardedAd?.let { rewardedAd ->
            with(rewardedAd) {
                fullScreenContentCallback = adMobRewardedAdCallback
                show(activity, adMobEarnedRewardCallback)
            }
        }
    }


}
