// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): no ad ever loads, so no instance is ever made.
package com.yandex.mobile.ads.interstitial;

public interface InterstitialAd {
    Info getInfo();

    interface Info {
        String getAdUnitId();
    }
}
