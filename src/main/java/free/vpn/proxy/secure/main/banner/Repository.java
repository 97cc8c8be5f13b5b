/*
 * Sends one banner-log request through NetworkService. Both callbacks are empty, so the presenter
 * passed in is never called and failures go unreported.
 */
package free.vpn.proxy.secure.main.banner;

import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.model.BannerBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Banner log: POST multi-metric/add-to-log with the banner name; the answer is ignored.
 */
public class Repository implements Contract.Repository {
    @Override
    public void sendLogBanner(String bannerName, Contract.Presenter presenter) {
        // Enqueued asynchronously, so this returns at once, before the request is sent.
        NetworkService.getInstance().getApi().addBannerLog(new BannerBody(bannerName)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
