/*
 * The main screen's repository. Network methods enqueue calls on NetworkService's Retrofit API and
 * report through the presenter callbacks. checkIPv6 instead inspects the device's networks
 * synchronously. Errors of any kind become a null result or a fail callback rather than a thrown
 * exception. Several contract methods have empty bodies and never call the presenter.
 */
package free.vpn.proxy.secure.main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.model.Account;

import java.net.Inet6Address;
import java.net.InetAddress;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The main screen's API calls; each answers through the presenter given.
 */
public class Repository implements Contract.Repository {

    @Override
    public void failConnectToSupport() {
    }

    @Override
    public void getAppConfig(Contract.Presenter presenter) {
        // The call is enqueued, so the callback arrives later. On Android, Retrofit delivers it on
        // the main thread by default.
        NetworkService.getInstance().getApi().getAppConfig().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String body = null;
                try {
                    // body stays null for a non-2xx status or when reading throws, including on a
                    // missing body. Either way the presenter is still called, always with true as
                    // the second argument.
                    if (response.isSuccessful()) body = response.body().string();
                } catch (Exception ignored) {
                }
                presenter.onGetConfigDone(body, true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                presenter.onGetConfigDone(null, true);
            }
        });
    }

    @Override
    public void checkDomainForBan(Contract.Presenter presenter, boolean async) {
    }

    /** Answers the country name of get-my-ip ({"country": ...}), null on failure. */
    @Override
    public void getMyIp(Contract.Presenter presenter) {
        NetworkService.getInstance().getApi().getMyIP().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String country = null;
                try {
                    // optString with a null fallback gives null when the key is absent. For
                    // example, {"country":"DE"} yields DE, {} yields null, and invalid JSON ends
                    // in the catch.
                    if (response.isSuccessful()) country = new JSONObject(response.body().string()).optString("country", null);
                } catch (Exception ignored) {
                }
                presenter.onGetMyIpDone(country);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                presenter.onGetMyIpDone(null);
            }
        });
    }

    /** Answers a global IPv6 address of the device's networks (not the VPN's own), or null. */
    @Override
    public void checkIPv6(Contract.Presenter presenter) {
        String found = null;
        try {
            ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                LinkProperties link = cm.getLinkProperties(network);
                // Networks without link properties and VPN-transport networks are skipped, so the
                // tunnel's own addresses are never reported.
                if (link == null || (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) continue;
                for (LinkAddress address : link.getLinkAddresses()) {
                    InetAddress a = address.getAddress();
                    // Loopback, link-local (fe80::/10) and site-local (fec0::/10) addresses are
                    // excluded. Each later match overwrites found, so the last qualifying address
                    // of the last network wins.
                    if (a instanceof Inet6Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress() && !a.isSiteLocalAddress()) {
                        found = a.getHostAddress();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Answered on the caller's thread before returning. An exception during the scan keeps
        // whatever was found before it.
        presenter.onIPv6ResultDone(found);
    }

    /** GET user with the token (server token, purchase token or code); answers whichever presenter is given. */
    @Override
    public void getUser(Contract.Presenter presenter, String token, boolean async, boolean needUpdate,
                        free.vpn.proxy.secure.main.vip_access_ru.main.Contract.Presenter ruPresenter) {
        // The token goes into the Authorization header. For example, token abc is sent as "Bearer
        // abc".
        NetworkService.getInstance().getApi().registerUser("Bearer " + token).enqueue(new Callback<Account>() {
            @Override
            public void onResponse(Call<Account> call, Response<Account> response) {
                if (response.isSuccessful() && response.body() != null) {
                    if (presenter != null) presenter.onRegUserSuccess(response.body(), needUpdate);
                    if (ruPresenter != null) ruPresenter.onRegUserSuccess(response.body(), needUpdate);
                } else {
                    // A non-2xx status or an empty body is routed to onFailure, so the presenters
                    // receive a message such as "Request error: 404".
                    onFailure(call, new Exception("Request error: " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<Account> call, Throwable t) {
                // Either presenter may be null, and each non-null one is told. For network errors
                // the message is the throwable's own and may be null.
                if (presenter != null) presenter.onRegUserFail(t.getMessage());
                if (ruPresenter != null) ruPresenter.onRegUserFail(t.getMessage());
            }
        });
    }

    @Override
    public void getServerConfigById(int idServer, Contract.Presenter presenter) {
    }

    @Override
    public void updateUrlsList(Contract.Presenter presenter) {
    }

    @Override
    public void sendGCMTokenToServer(Contract.Presenter presenter, String token) {
    }

    @Override
    public void sendRateMessage(Contract.Presenter presenter, String message) {
    }
}
