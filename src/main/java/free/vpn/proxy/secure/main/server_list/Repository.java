/*
 * Fetches the server list asynchronously with Retrofit, picking the older or newer endpoint by a
 * stored flag, and reports the parsed list or an error message through OnServerListCallback. Each
 * request sends the stored token and App.info, and an "adid" response header replaces that token
 * for the next request. The newer endpoint's non-empty result is also saved to preferences. The
 * method returns null, so the result reaches the caller only through the callback.
 */
package free.vpn.proxy.secure.main.server_list;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.model.Server;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Repository implements Contract.Repository {

    @Override
    public List<Server> getServerList(OnServerListCallback onServerListCallback) {
        try {
            // The anonymous TypeToken subclass keeps the List<Server> generic type, so Gson builds
            // Server objects rather than maps.
            Type listType = new TypeToken<List<Server>>() {
            }.getType();

            if (!App.getSp().getNewLogicServerList()) {
                NetworkService.getInstance().getApi().getServersList(App.getSp().getTokenServerList(), App.info).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response.code() == 200) {
                                String json = response.body().string();
                                List<Server> list = (new Gson()).fromJson(json, listType);
                                try {
                                    // The header is stored before the callback runs, so a token
                                    // from this response is kept even if handling the list fails
                                    // afterwards.
                                    if (response.headers().get("adid") != null)
                                        App.getSp().setTokenServerList(response.headers().get("adid"));
                                } catch (Exception e) {
                                }

                                // Gson returns null for an empty body, which is reported as an
                                // error, not as a list.
                                if (list != null) onServerListCallback.onServerListDoneSuccess(list);
                                else onServerListCallback.onServerListDoneWithError("Request error: empty server list");

                            } else
                                onServerListCallback.onServerListDoneWithError("Request error: " + response.code());
                        } catch (Exception ex) {
                            // This catch also covers exceptions thrown inside
                            // onServerListDoneSuccess. For example, a server with a null title
                            // makes the presenter's sort throw, and the fetch is then reported as
                            // an error, which shows a toast and closes the screen.
                            onServerListCallback.onServerListDoneWithError(ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Network failures and cancellations arrive here with the Throwable's
                        // message, which may be null.
                        onServerListCallback.onServerListDoneWithError(t.getLocalizedMessage());
                    }
                });
            } else {
                NetworkService.getInstance().getApi().getServersListNew(App.getSp().getTokenServerList(), App.info).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            if (response.code() == 200) {
                                String json = response.body().string();
                                List<Server> list = (new Gson()).fromJson(json, listType);
                                try {
                                    if (response.headers().get("adid") != null)
                                        App.getSp().setTokenServerList(response.headers().get("adid"));
                                    // An empty list is not saved, so any list saved earlier is
                                    // kept; the empty list is still passed on as a success and
                                    // shown as an empty list.
                                    if (list != null && !list.isEmpty())
                                        App.getSp().saveNewLogicServersList(list);
                                } catch (Exception e) {
                                }

                                // Same outcome as the older endpoint: null from Gson becomes an
                                // error, and any other list, including an empty one, is a success.
                                if (list != null) onServerListCallback.onServerListDoneSuccess(list);
                                else onServerListCallback.onServerListDoneWithError("Request error: empty server list");

                            } else
                                onServerListCallback.onServerListDoneWithError("Request error: " + response.code());
                        } catch (Exception ex) {
                            onServerListCallback.onServerListDoneWithError(ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        onServerListCallback.onServerListDoneWithError(t.getLocalizedMessage());
                    }
                });
            }
        } catch (Exception ex) {
            // Only failures while building or enqueueing the call land here; they are printed and
            // the callback is never invoked.
            ex.printStackTrace();
        }

        return null;
    }
}
