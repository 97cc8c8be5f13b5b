/*
 * A lazily built singleton that holds the Retrofit CheetahApi on an OkHttp client with 15-second
 * connect and read timeouts and three interceptors. The constructor reads BASE_URL only when an
 * instance is built. After DomainChecker.domain changes, updateBaseUrl must therefore be followed
 * by recreate before calls go to the new host.
 */
package free.vpn.proxy.secure.api;

import free.vpn.proxy.secure.interceptor.DecryptInterceptorKt;
import free.vpn.proxy.secure.interceptor.GithubInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The API client (Retrofit over CheetahApi) on https://domain/api/, the domain found by DomainChecker.
 */
public class NetworkService {
    public static String BASE_URL = "https://" + DomainChecker.domain + "/api/";
    private static NetworkService instance;
    private final CheetahApi api;

    private NetworkService() {
        // Requests pass the interceptors in the order they were added, and responses come back in
        // reverse. GithubInterceptor therefore sees a response before the decryption and header
        // interceptors do.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(DomainChecker.API_HEADERS)
                .addInterceptor(DecryptInterceptorKt.getAesDecryptionInterceptor())
                .addInterceptor(new GithubInterceptor())
                .build();
        api = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CheetahApi.class);
    }

    public static synchronized NetworkService getInstance() {
        if (instance == null) instance = new NetworkService();
        return instance;
    }

    public CheetahApi getApi() {
        return api;
    }

    public static void updateBaseUrl() {
        BASE_URL = "https://" + DomainChecker.domain + "/api/";
    }

    public static synchronized void recreate() {
        instance = new NetworkService();
    }
}
