/*
 * Fetches the own-ads configuration from the ads server and sends tracking stats, over one OkHttp
 * client with 3-second connect, read and write timeouts. getAdsData builds its URL from
 * App.adsDomain, the package name, the language and the version name. It parses the JSON reply
 * into the shared App.myOwnAds, then passes the raw JSON to the listener. setOwnAdsListener must
 * be called before a reply arrives. Otherwise the listener call throws inside the swallowed try
 * block, after App.myOwnAds has already been replaced. Network failures in both calls are ignored.
 */
package free.vpn.proxy.secure.ads;

import com.google.gson.Gson;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.BuildConfig;
import free.vpn.proxy.secure.ads.ownmodel.MyOwnAds;
import free.vpn.proxy.secure.ads.ownmodel.OwnAdsListener;
import free.vpn.proxy.secure.utils.LogHelper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OwnAds {


    /**
     * Hold the most recently built request URLs and are overwritten on every call.
     */
    String urlGetAdsApi = "";
    String urlTrackStatsApi = "";


    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .build();

    public OwnAds() {
    }

    public void getAdsData() {
        // Only the language part of App.locale is sent: "en_US" is split on "_" and becomes "en".
        urlGetAdsApi = String.format("https://" + App.adsDomain + "/api_google.php?method=getAdsData&package=%s&locale=%s&app_version=%s", App.packageName, App.locale.split("_")[0], BuildConfig.VERSION_NAME);


        Request request = new Request.Builder().url(urlGetAdsApi).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    // An exception here, before the assignment, leaves App.myOwnAds at its
                    // previous value and skips the listener.
                    String responseString = response.body().string();
                    App.myOwnAds = new Gson().fromJson(responseString, MyOwnAds.class);
                    LogHelper.writeLog("[onResponse] own ads = " + responseString);
                    mOwnAdsListener.onAdsLoadDone(responseString);
                } catch (Exception e) {

                }
            }
        });
    }

    public void sendTrackStat(int itemId, int openLink, int count) {
        // Unlike getAdsData, this sends the full App.locale, for example "en_US". openLink goes
        // out as the user parameter and count as point.
        urlTrackStatsApi = String.format("https://" + App.adsDomain + "/api_google.php?method=trackStats&ads_id=%d&user=%d&package=%s&locale=%s&app_version=%s&point=%d", itemId, openLink, App.packageName, App.locale, BuildConfig.VERSION_NAME, count);
        Request request = new Request.Builder().url(urlTrackStatsApi).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // The reply body is never read; it is only closed so the connection is released.
                response.close();
            }
        });
    }

    OwnAdsListener mOwnAdsListener;
    public void setOwnAdsListener(OwnAdsListener ownAdsListener) {
        mOwnAdsListener = ownAdsListener;
    }
}
