/*
 * Single success-or-failure callback through which EeaHelper reports the consent outcome.
 */
package free.vpn.proxy.secure.ads;

public interface EaaAdsResponse {
    void onSuccess();
    void onFail();
}
