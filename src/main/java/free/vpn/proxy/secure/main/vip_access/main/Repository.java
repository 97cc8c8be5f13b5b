/*
 * Reports a completed purchase, its product id and token, to the backend. With a loaded account it
 * sends a bearer-authenticated request. Without one it sends an unauthenticated first-time
 * request, and the account in the response becomes the current user. A 200 or 201 counts as
 * success. Any other status or a transport failure calls onPurchaseUpdateFail.
 */
package free.vpn.proxy.secure.main.vip_access.main;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.model.Account;
import free.vpn.proxy.secure.model.PurchaseRequestBody;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Repository implements Contract.Repository {
    @Override
    public void sendOfferToServer(Contract.Presenter presenter, String purId, String purToken) {
        if (App.userAccount != null) {
            String token = "Bearer " + App.userAccount.getAccess_token();
            PurchaseRequestBody requestBody =
                    new PurchaseRequestBody(
                            purId, purToken
                    );

            NetworkService.getInstance().getApi().sendPurchase(token, requestBody).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Both 200 and 201 are accepted. For example, a 204 or 400 is reported as a
                    // failure.
                    if (response.code() == 200 || response.code() == 201) {
                        // true tells the presenter to reload this existing user.
                        presenter.onPurchaseUpdateSuccess(true);
                    } else {
                        presenter.onPurchaseUpdateFail();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    presenter.onPurchaseUpdateFail();
                }
            });
        } else {
            PurchaseRequestBody requestBody =
                    new PurchaseRequestBody(
                            purId, purToken
                    );
            NetworkService.getInstance().getApi().sendPurchaseFirstTime(requestBody).enqueue(new Callback<Account>() {
                @Override
                public void onResponse(Call<Account> call, Response<Account> response) {
                    if (response.code() == 200 || response.code() == 201) {
                        // Must be assigned before the next line, which reads the token from
                        // App.userAccount to save it.
                        App.userAccount =  response.body();
                        App.getSp().saveServerToken(App.userAccount.getAccess_token());
                        // false because the new account was just stored here, so no reload is
                        // needed.
                        presenter.onPurchaseUpdateSuccess(false);
                    } else {
                        presenter.onPurchaseUpdateFail();
                    }
                }

                @Override
                public void onFailure(Call<Account> call, Throwable t) {
                    presenter.onPurchaseUpdateFail();
                }
            });
        }

    }
}
