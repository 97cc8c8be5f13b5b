/*
 * Callbacks for a rewarded ad: shown, rewarded, dismissed with a skip flag, or failed to load.
 */
package free.vpn.proxy.secure.ads;

public interface AdsRewardResultListener {

    void onDismiss(boolean isSkip);

    void onShown();

    void onRewarded();

    void onErrorLoadReward();

}
