/*
 * Contract for an ad source. A caller gives it an activity and two result listeners, then shows
 * ads through showInternal or showAdWhenConnection.
 */
package free.vpn.proxy.secure.ads;

import android.app.Activity;

public interface Ads {
    void showInternal();

    void showAdWhenConnection();

    void setContext(Activity context);

    void setInnerListener(AdsInnerResultListener adsInnerResultListener);

    void setRewardListener(AdsRewardResultListener adsRewardResultListener);
}
