/*
 * Receives the raw JSON string after OwnAds has stored the parsed result.
 */
package free.vpn.proxy.secure.ads.ownmodel;

public interface OwnAdsListener {
    void onAdsLoadDone(String json);
}
