// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad ever loads.
package com.google.android.gms.ads.interstitial;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
