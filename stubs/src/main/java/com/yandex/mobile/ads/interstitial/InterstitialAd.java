// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): no ad ever loads, so no instance is ever made.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public interface InterstitialAd {
    Info getInfo();

    void setAdEventListener(InterstitialAdEventListener listener);

    void show(Activity activity);

    interface Info {
        String getAdUnitId();
    }
}
