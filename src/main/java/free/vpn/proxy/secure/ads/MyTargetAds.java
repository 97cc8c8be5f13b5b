/*
 * Wraps myTarget interstitial and rewarded ads behind the app's Ads interface and reports their
 * outcomes through the inner and reward result listeners. The constructor initializes Google
 * Mobile Ads and registers the rewarded listener, and loadInternal builds and loads a new
 * interstitial. The two anonymous listeners run when the SDK answers: they keep the last loaded
 * ad, flip the status flags read by getError and getErrorInner, and forward no-ad, display and
 * dismiss events. Listeners should be set before loading so those events have a receiver.
 */
package free.vpn.proxy.secure.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.my.target.ads.InterstitialAd;
import com.my.target.ads.Reward;
import com.my.target.ads.RewardedAd;
import com.my.target.common.models.IAdLoadingError;

import free.vpn.proxy.secure.utils.LogHelper;

public class MyTargetAds implements Ads {
    private Context mContext;
    public InterstitialAd mInterstitialAd;
    private AdsInnerResultListener mAdsInnerResultListener;
    private AdsRewardResultListener mAdsRewardResultListener;
    /**
     * Both flags start true, so getError and getErrorInner report failure until the matching
     * onLoad callback clears them.
     */
    private boolean isError = true;
    private boolean isErrorInner = true;
    private boolean isLoadWithShow = false;
    public RewardedAd mRewardedAd;

    public MyTargetAds(Context context) {
        try {
            LogHelper.writeLog("MyTargetAds constructor start");
            // Kept for loadInternal and showInternal; setContext later replaces it with an
            // Activity.
            mContext = context;
            MobileAds.initialize(mContext);
            // Only creates the rewarded ad and attaches its listener; isError stays true until
            // onLoad fires for it.
            mRewardedAd = new RewardedAd(1053080, mContext);
            mRewardedAd.setListener(mRewardedAdListener);
        } catch (Exception e) {
            LogHelper.writeLog("MyTargetAds constructor  catch " + e.getMessage());
        }

    }

    public void loadInternal() {
        try {
            LogHelper.writeLog("MyTargetAds [loadInternal]");
            // A new InterstitialAd is built on every call, so the listener's onLoad or onNoAd
            // always refers to the latest request.
            mInterstitialAd = new InterstitialAd(1053077, mContext);
            mInterstitialAd.setListener(mInterstitialAdListener);
            mInterstitialAd.load();
        } catch (Exception e) {
            LogHelper.writeLog("MyTargetAds [loadInternal] catch " + e.getMessage());
        }
    }

    public void loadAdWhenConneting() {

    }

    public void loadRewardWithShow() {
        isLoadWithShow = true;
        loadAdWhenConneting();
    }

    @Override
    public void showInternal() {
        try {
            LogHelper.writeLog("MyTargetAds [showInternal]");
            // Needs loadInternal to have run first; otherwise the field is null, and the resulting
            // exception is caught and only logged.
            mInterstitialAd.show(mContext);
        } catch (Exception e) {
            LogHelper.writeLog("MyTargetAds [ showInternal] catch" + e.getMessage());
        }
    }

    @Override
    public void showAdWhenConnection() {

    }

    @Override
    public void setContext(Activity activity) {
        // The activity is used by later show calls and by interstitials built afterwards; ads
        // already created keep the context they were built with.
        mContext = activity;
    }

    public boolean getError() {
        return isError;
    }

    public boolean getErrorInner() {
        return isErrorInner;
    }

    @Override
    public void setInnerListener(AdsInnerResultListener listener) {
        mAdsInnerResultListener = listener;

    }

    @Override
    public void setRewardListener(AdsRewardResultListener listener) {
        mAdsRewardResultListener = listener;
    }

    InterstitialAd.InterstitialAdListener mInterstitialAdListener = new InterstitialAd.InterstitialAdListener() {
        @Override
        public void onLoad(InterstitialAd interstitialAd) {
            // Keeps the instance that actually loaded, so showInternal shows that one.
            mInterstitialAd = interstitialAd;
            isErrorInner = false;
            LogHelper.writeLog("MyTargetAds mInterstitialAdListener [onLoad] ");
        }

        @Override
        public void onNoAd(IAdLoadingError iAdLoadingError, InterstitialAd interstitialAd) {
            try {
                isErrorInner = true;
                LogHelper.writeLog("MyTargetAds mInterstitialAdListener [onNoAd] ");
                // Inside the try, so a missing inner listener is only logged instead of crashing
                // the SDK callback.
                mAdsInnerResultListener.onErrorLoadInternal();
            } catch (Exception e) {
                LogHelper.writeLog("MyTargetAds mInterstitialAdListener [onNoAd] ");
            }

        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {

        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {

            mAdsInnerResultListener.onDismiss();
        }

        @Override
        public void onDisplay(InterstitialAd interstitialAd) {

        }

        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {

        }
    };

    RewardedAd.RewardedAdListener mRewardedAdListener = new RewardedAd.RewardedAdListener() {
        @Override
        public void onLoad(RewardedAd rewardedAd) {
            // Stores the loaded rewarded instance and clears isError so callers can see that a
            // reward is ready.
            mRewardedAd = rewardedAd;
            isError = false;
            LogHelper.writeLog("MyTargetAds mRewardedAdListener [onLoad]");
        }

        @Override
        public void onNoAd(IAdLoadingError iAdLoadingError, RewardedAd rewardedAd) {
            try {
                isError = true;
                // isError is set before the call, so it stays true even if the listener is null
                // and the call throws.
                mAdsRewardResultListener.onErrorLoadReward();
                LogHelper.writeLog("MyTargetAds mRewardedAdListener [onNoAd] " + iAdLoadingError.getMessage());
            } catch (Exception e) {
                LogHelper.writeLog("MyTargetAds mRewardedAdListener [onNoAd] " + iAdLoadingError.getMessage());
            }

        }

        @Override
        public void onClick(RewardedAd rewardedAd) {

        }

        @Override
        public void onDismiss(RewardedAd rewardedAd) {
            try {
                // Always reports false here; onReward is empty, so no earned reward is ever passed
                // to the listener.
                mAdsRewardResultListener.onDismiss(false);
            } catch (Exception e) {
            }
        }

        @Override
        public void onDisplay(RewardedAd rewardedAd) {
            try {
                // Errors from the listener are ignored so the log line below still runs.
                mAdsRewardResultListener.onShown();
            } catch (Exception e) {
            }
            LogHelper.writeLog("MyTargetAds mRewardedAdListener onDisplay] ");
        }

        @Override
        public void onReward(Reward reward, RewardedAd rewardedAd) {

        }
    };
}
