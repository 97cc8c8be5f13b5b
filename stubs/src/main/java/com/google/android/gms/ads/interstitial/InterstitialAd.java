// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad ever loads, so no instance is ever made.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.FullScreenContentCallback;

public abstract class InterstitialAd {
    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);
}
