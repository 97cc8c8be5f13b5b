/*
 * Fetches one server configuration for the start screen's presenter. It sends an authenticated
 * request when an account is loaded and an unauthenticated one otherwise. Both methods return at
 * once, and the outcome arrives later through a Retrofit callback. Success passes the parsed
 * config to presenter.onServerConfigRequestDone. An error status or a transport failure passes
 * null instead. getServerConfigWithList also reports null, even after reading a 200 body.
 */
package free.vpn.proxy.secure.main.start;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.model.ServerConfig;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Repository implements Contract.Repository {

    @Override
    public void getServerConfigById(int id, Contract.Presenter presenter) {
            if (App.userAccount != null) {
                // The token is built inside the account branch because App.userAccount is known to
                // be non-null only here.
                String token = "Bearer " + App.userAccount.getAccess_token();

                // Sends the id, the bearer token and the stored server-list token.
                NetworkService.getInstance().getApi().getConfigById(id, token, App.getSp().getTokenServerList()).enqueue(new Callback<ServerConfig>() {

                    @Override
                    public void onResponse(Call<ServerConfig> call, Response<ServerConfig> response) {

                        // Only an exact 200 counts as success. For example, a 201 or 404 takes the
                        // else branch and reports null.
                        if (response.code() == 200) {
                            ServerConfig config = response.body();
                            presenter.onServerConfigRequestDone(config);

                        } else {
                            presenter.onServerConfigRequestDone(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerConfig> call, Throwable t) {
                        // Network or parsing failures look the same to the presenter as an error
                        // status: both arrive as null.
                        presenter.onServerConfigRequestDone(null);
                    }
                });
            } else {
                // Same request without the bearer header, so it needs only the id and the stored
                // server-list token.
                NetworkService.getInstance().getApi().getConfigByIdWithOutAuth(id, App.getSp().getTokenServerList()).enqueue(new Callback<ServerConfig>() {
                    @Override
                    public void onResponse(Call<ServerConfig> call, Response<ServerConfig> response) {

                        if (response.code() == 200) {
                            ServerConfig config = response.body();
                            presenter.onServerConfigRequestDone(config);

                        } else {
                            presenter.onServerConfigRequestDone(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ServerConfig> call, Throwable t) {
                        presenter.onServerConfigRequestDone(null);
                    }
                });
            }

    }

    @Override
    public void getServerConfigWithList(int id, Contract.Presenter presenter) {
            if (App.userAccount != null) {
                String token = "Bearer " + App.userAccount.getAccess_token();

                NetworkService.getInstance().getApi().getConfigWithList().enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        if (response.code() == 200) {
                            // The body is read and discarded
                            try {
                                // string() reads and closes the body. An IOException here is
                                // rethrown as RuntimeException, so on that path the presenter is
                                // not called.
                                response.body().string();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }

                            presenter.onServerConfigRequestDone(null);

                        } else {
                            presenter.onServerConfigRequestDone(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A transport failure ends in the same null report as any other outcome.
                        presenter.onServerConfigRequestDone(null);
                    }
                });
            } else {
                NetworkService.getInstance().getApi().getConfigWithList().enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        if (response.code() == 200) {
                            // The body is read and discarded
                            try {
                                response.body().string();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }

                            presenter.onServerConfigRequestDone(null);

                        } else {
                            presenter.onServerConfigRequestDone(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        presenter.onServerConfigRequestDone(null);
                    }
                });
            }

    }
}
