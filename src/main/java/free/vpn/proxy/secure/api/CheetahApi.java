/*
 * Retrofit interface for the main backend. Each method only builds a Call, which the caller must
 * execute or enqueue. Authenticated endpoints take the Authorization header value as an argument.
 * Server-list and config calls also send an adid header. Most replies come back as a raw
 * ResponseBody for the caller to parse. registerUser, sendPurchaseFirstTime and the two config
 * lookups are converted to model classes.
 */
package free.vpn.proxy.secure.api;

import free.vpn.proxy.secure.model.Account;
import free.vpn.proxy.secure.model.BannerBody;
import free.vpn.proxy.secure.model.FCMRequestBody;
import free.vpn.proxy.secure.model.PurchaseRequestBody;
import free.vpn.proxy.secure.model.ServerConfig;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface CheetahApi {

    @GET("user")
    Call<Account> registerUser(@Header("Authorization") String Authorization);

    @POST("purchase")
    Call<ResponseBody> sendPurchase(@Header ("Authorization") String Authorization, @Body PurchaseRequestBody purchase);

    /**
     * Sent without an Authorization header, unlike sendPurchase, and the reply is parsed into an
     * Account.
     */
    @POST("purchase-temp")
    Call<Account> sendPurchaseFirstTime(@Body PurchaseRequestBody purchase);

    @GET("openvpn-server")
    Call<ResponseBody> getServersList(@Header ("adid") String adid, @Header ("info") String lastPurchase);

    /**
     * Same path as getConfigWithList, but this variant adds the adid and info headers.
     */
    @GET("openvpn-server/test-list/ads")
    Call<ResponseBody> getServersListNew(@Header ("adid") String adid, @Header ("info") String lastPurchase);

    @GET("openvpn-server/test-list/ads")
    Call<ResponseBody> getConfigWithList();

    @POST("firebase-token")
    Call<ResponseBody> sendFCMToken(@Header ("Authorization") String Authorization, @Body FCMRequestBody fcmRequestBody);

    @GET("openvpn-server/config/{id}")
    Call<ServerConfig> getConfigById(@Path("id") int id, @Header ("Authorization") String Authorization, @Header ("adid") String adid);

    @GET("get-my-ip")
    Call<ResponseBody> getMyIP();

    /**
     * Counterpart of getConfigById without the Authorization header.
     */
    @GET("openvpn-server/free-config/{id}")
    Call<ServerConfig> getConfigByIdWithOutAuth(@Path("id") int id, @Header ("adid") String adid);

    @GET("offer")
    Call<ResponseBody> getOffersList(@Header ("Authorization") String Authorization);

    @POST("multi-metric/add-to-log")
    Call<ResponseBody> addBannerLog(@Body BannerBody body);

    @GET("app-configuration")
    Call<ResponseBody> getAppConfig();

}
