/*
 * Sends a chosen plan and promo code to the server and reports the outcome to a presenter of the
 * vip_access contract. With an account present it posts with a Bearer token built from that
 * account's access token. Without one it uses a first-time call whose response body is the new
 * account. Both are asynchronous Retrofit requests, and their callbacks drive the presenter.
 */
package free.vpn.proxy.secure.main.vip_access_ru.main;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.model.Account;
import free.vpn.proxy.secure.model.PurchaseRequestBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Repository implements free.vpn.proxy.secure.main.vip_access.main.Contract.Repository {

    @Override
    public void sendOfferToServer(free.vpn.proxy.secure.main.vip_access.main.Contract.Presenter presenter, String basePlan, String promoCode) {

        if (App.userAccount != null) {
            // For an access token abc, the header value is "Bearer abc".
            String token = "Bearer " + App.userAccount.getAccess_token();
            PurchaseRequestBody purchaseRequestBody = new PurchaseRequestBody(basePlan, promoCode);
            NetworkService.getInstance()
                    .getApi()
                    .sendPurchase(token, purchaseRequestBody)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only 200 and 201 count as success; any other status, and any
                            // transport failure in onFailure, calls onPurchaseUpdateFail.
                            if (response.code() == 200 || response.code() == 201)
                                presenter.onPurchaseUpdateSuccess(true);
                            else presenter.onPurchaseUpdateFail();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            presenter.onPurchaseUpdateFail();
                        }
                    });
        } else {

            // Builds the same body, but no token is sent because there is no account yet.
            PurchaseRequestBody purchaseRequestBody = new PurchaseRequestBody(basePlan, promoCode);
            NetworkService.getInstance()
                    .getApi()
                    .sendPurchaseFirstTime(purchaseRequestBody)
                    .enqueue(new Callback<Account>() {
                        @Override
                        public void onResponse(Call<Account> call, Response<Account> response) {
                            if (response.code() == 200 || response.code() == 201) {
                                // The new account is stored and its token saved before the
                                // presenter hears of success, so the presenter finds the account
                                // already in place.
                                App.userAccount = response.body();
                                App.getSp().saveServerToken(App.userAccount.getAccess_token());
                                presenter.onPurchaseUpdateSuccess(false);
                            } else presenter.onPurchaseUpdateFail();
                        }

                        @Override
                        public void onFailure(Call<Account> call, Throwable t) {
                            presenter.onPurchaseUpdateFail();
                        }
                    });

        }
    }

}
