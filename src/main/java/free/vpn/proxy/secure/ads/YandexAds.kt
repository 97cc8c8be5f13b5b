/*
 * Keeps interstitial ads for four unit ids and shows them on request. The ids are split into a
 * connect group, served by showAdWhenConnection, and a disconnect group, served by showInternal.
 * The loader callback stores each loaded ad in interstitials and sets its adStatus flag to true. A
 * show call takes the first stored ad of its group, attaches an event listener and shows it. On
 * dismissal or a failed show, the listener reports to the registered result listener and removeAd
 * clears the slot. Result listeners must be set through the setters before showing, or their
 * callbacks are skipped by the null-safe calls.
 */
package free.vpn.proxy.secure.ads

import android.app.Activity
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.common.InitializationListener
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.SingBoxWrapper
import free.vpn.proxy.secure.utils.LogHelper
import hp.hYQtl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The Activity passed here is bound into adsLoader at construction; setContext later changes only
 * the Activity that ads are shown on.
 */
class YandexAds(private var mContext: Activity) : Ads {
    private var mAdsInnerResultListener: AdsInnerResultListener? = null
    private var mAdsRewardResultListener: AdsRewardResultListener? = null
    /**
     * Holds the last exception message caught in showAdWhenConnection, or an empty string when the
     * message is null.
     */
    private var errorText = ""

    /**
     * List order sets preference: showAdWhenConnection shows the first id here that has a stored
     * ad.
     */
    private val connectAdIds = listOf(
        "YANDEX_AD_UNIT_ID_1",
        "YANDEX_AD_UNIT_ID_3"
    )
    /**
     * showInternal searches these ids in the same first-ready order.
     */
    private val disconnectAdIds = listOf(
        "YANDEX_AD_UNIT_ID_2",
        "YANDEX_AD_UNIT_ID_4"
    )
    private val allAdIds = connectAdIds + disconnectAdIds

    private val adsLoader = InterstitialAdLoader(mContext)
    /**
     * Every id starts at false, so the error getters' !! finds a key for each of the four ids;
     * removeAd resets a flag but never deletes its key.
     */
    private val adStatus = ConcurrentHashMap<String, Boolean>().apply {
        allAdIds.forEach { put(it, false) }
    }
    /**
     * An entry exists only between a successful load and removeAd, while the matching adStatus
     * flag is true.
     */
    private val interstitials =
        ConcurrentHashMap<String, InterstitialAd>()
    private val isLoading = AtomicBoolean(false)
    /**
     * SupervisorJob keeps a failure in one launched child from cancelling the scope; work runs on
     * the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    init {
        // SDK initialization listener; it is created here but not handed to the SDK
        val listener = InitializationListener {
            try {
                LogHelper.writeLog("[YandexAds][MobileAds.initialize]")
                LogHelper.writeLog("YandexSDK initialized")
            } catch (e: Exception) {
                LogHelper.writeLog("[YandexAds][MobileAds.initialize] error: ${e.message}")
            }
        }

        // collectLatest runs on the main dispatcher for as long as the scope lives and logs on
        // each DISCONNECTED state.
        coroutineScope.launch {
            SingBoxWrapper.connectionState.collectLatest { state ->
                if (state == ConnectionState.DISCONNECTED) {

                    LogHelper.writeLog("YandexAds reloading")
                }
            }
        }
    }

    private fun initializeAdsLoader() {
        adsLoader.setAdLoadListener(object : InterstitialAdLoadListener {
            override fun onAdLoaded(ad: InterstitialAd) {
                LogHelper.writeLog("YandexAds interstitial loaded successfully: ${ad.info.adUnitId}")
                // The ad is keyed by its own unit id, so it lands in whichever group lists that
                // id.
                interstitials[ad.info.adUnitId] = ad
                adStatus[ad.info.adUnitId] = true
                isLoading.set(false)
            }

            override fun onAdFailedToLoad(error: AdRequestError) {
            }
        })
        hYQtl.a()
    }

    private fun loadAd(adUnitId: String) {
    }

    /**
     * Dismissal and a failed show are handled the same way: the inner listener gets onDismiss and
     * the slot is freed for a new load.
     */
    private fun getInterstitialAdEventListener(interstitialAd: InterstitialAd): InterstitialAdEventListener {
        return object : InterstitialAdEventListener {
            override fun onAdClicked() {
                LogHelper.writeLog("Yandex [InterstitialAdEventListener][onAdClicked]")
            }

            override fun onAdDismissed() {
                LogHelper.writeLog("Yandex [InterstitialAdEventListener][onAdDismissed]")
                mAdsInnerResultListener?.onDismiss()
                removeAd(interstitialAd)
            }

            override fun onAdFailedToShow(adError: AdError) {
                LogHelper.writeLog("Yandex [InterstitialAdEventListener][onAdFailedToShow]: ${adError.description}")
                mAdsInnerResultListener?.onDismiss()
                removeAd(interstitialAd)
            }

            override fun onAdImpression(impressionData: ImpressionData?) {
                LogHelper.writeLog("Yandex [InterstitialAdEventListener][onAdImpression]")
            }

            override fun onAdShown() {
                if (mAdsInnerResultListener != null) {
                }
                LogHelper.writeLog("Yandex [InterstitialAdEventListener][onAdShown]")

            }
        }
    }

    /**
     * Reports onDismiss(false) after an ad was actually presented or failed to show, unlike the
     * true passed when no ad is shown at all.
     */
    private fun getRewardAdEventListener(interstitialAd: InterstitialAd): InterstitialAdEventListener {
        return object : InterstitialAdEventListener {
            override fun onAdClicked() {
                LogHelper.writeLog("Yandex [RewardAdEventListener][onAdClicked]")
            }

            override fun onAdDismissed() {
                LogHelper.writeLog("Yandex [RewardAdEventListener][onAdDismissed]")
                mAdsRewardResultListener?.onDismiss(false)
                removeAd(interstitialAd)
            }

            override fun onAdFailedToShow(adError: AdError) {
                LogHelper.writeLog("Yandex [RewardAdEventListener][onAdFailedToShow]: ${adError.description}")
                mAdsRewardResultListener?.onDismiss(false)
                removeAd(interstitialAd)
            }

            override fun onAdImpression(impressionData: ImpressionData?) {
                LogHelper.writeLog("Yandex [RewardAdEventListener][onAdImpression]")
            }

            override fun onAdShown() {
                mAdsRewardResultListener?.onShown()
                LogHelper.writeLog("Yandex [RewardAdEventListener][onAdShown]")
            }
        }
    }

    private fun getUnloadedAdId(): String? {
        // Iteration order of ConcurrentHashMap is not the list order, so the id returned is any
        // unloaded one; the result is null when all flags are true.
        return adStatus.entries.firstOrNull { !it.value }?.key
    }

    private fun removeAd(ad: InterstitialAd) {
        val adUnitId = ad.info.adUnitId
        interstitials.remove(adUnitId)
        // The key stays in the map with false, so the error getters keep working after an ad is
        // used.
        adStatus[adUnitId] = false
    }


    override fun showInternal() {
        try {
            LogHelper.writeLog("Yandex [showInternal]")
            // Example: if only YANDEX_AD_UNIT_ID_4 is stored, mapNotNull skips ID_2 and ID_4's ad
            // is returned.
            val readyAd = disconnectAdIds
                .asSequence()
                .mapNotNull { id -> interstitials[id] }
                .firstOrNull()
            readyAd?.let { ad ->
                val listener = getInterstitialAdEventListener(ad)
                hYQtl.a()
                // The listener is attached before show so that no callback from the show is lost.
                ad.setAdEventListener(listener)
                ad.show(mContext)
                LogHelper.writeLog("Yandex [showInternal] InterstitialAd is ready to show")
            } ?: run {
                LogHelper.writeLog("Yandex [showInternal] No ad is ready to show")
                // With no ready ad, onDismiss is called at once so the caller's flow continues
                // without an ad.
                mAdsInnerResultListener?.onDismiss()
            }
        } catch (e: Exception) {
            mAdsInnerResultListener?.onDismiss()
            LogHelper.writeLog("Yandex [showInternal] catch ${e.message}")
        }
    }

    override fun showAdWhenConnection() {
        try {
            LogHelper.writeLog("Yandex [showReward]")
            // A value of 0 turns these ads off; the reward listener gets onDismiss(true), the same
            // result as having no ready ad.
            if (App.showInnerYandexAdsOnStart == 0) {
                mAdsRewardResultListener?.onDismiss(true)
                LogHelper.writeLog("Yandex [showReward] Ads are disabled")
            } else {
                val readyAd = connectAdIds
                    .asSequence()
                    .mapNotNull { id -> interstitials[id] }
                    .firstOrNull()
                readyAd?.let { ad ->
                    val listener = getRewardAdEventListener(ad)
                    hYQtl.a()
                    ad.setAdEventListener(listener)
                    ad.show(mContext)
                    LogHelper.writeLog("Yandex [showReward] InterstitialAd is ready to show")
                } ?: run {
                    LogHelper.writeLog("Yandex [showReward] No ad is ready to show")
                    mAdsRewardResultListener?.onDismiss(true)
                }
            }
        } catch (e: Exception) {
            // This path records the message in errorText and logs it; no result listener is called
            // here.
            e.printStackTrace()
            errorText = e.localizedMessage ?: ""
            LogHelper.writeLog("Yandex [showReward] catch ${e.message}")
        }
    }

    override fun setRewardListener(adsResultListener: AdsRewardResultListener) {
        mAdsRewardResultListener = adsResultListener
    }

    override fun setInnerListener(adsInnerResultListener: AdsInnerResultListener) {
        mAdsInnerResultListener = adsInnerResultListener
    }

    override fun setContext(context: Activity) {
        mContext = context
    }

    /**
     * True when the disconnect slot YANDEX_AD_UNIT_ID_2 has no ready ad; the next three getters do
     * the same for their ids.
     */
    val errorInner1: Boolean
        get() = !adStatus["YANDEX_AD_UNIT_ID_2"]!!
    val errorInner2: Boolean
        get() = !adStatus["YANDEX_AD_UNIT_ID_4"]!!
    val errorLoadReward1: Boolean
        get() = !adStatus["YANDEX_AD_UNIT_ID_1"]!!
    val errorLoadReward2: Boolean
        get() = !adStatus["YANDEX_AD_UNIT_ID_3"]!!
}
