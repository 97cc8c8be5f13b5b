/*
 * Callbacks that report dismissal, a reward, or an internal load error.
 */
package free.vpn.proxy.secure.ads;

public interface AdsInnerResultListener {

    void onDismiss();

    void onRewarded();

    void onErrorLoadInternal();

}
