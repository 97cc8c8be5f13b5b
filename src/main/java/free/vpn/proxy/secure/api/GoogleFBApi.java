/*
 * Retrofit interface for a tokeninfo GET. It passes an ID token as the id_token query parameter,
 * sends JSON headers, and returns the raw body.
 */
package free.vpn.proxy.secure.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GoogleFBApi {
    @Headers({"Content-Type: application/json",
            "accept: application/json"})
    @GET("tokeninfo")
    Call<ResponseBody> getToken(@Query("id_token") String idToken);

}
