package free.vpn.proxy.secure.main.integrity

import com.google.gson.Gson
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.BuildConfig
import free.vpn.proxy.secure.api.NetworkService
import free.vpn.proxy.secure.native1.Ndk
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Process-wide singleton. The Gson instance and the HTTP client are built lazily on first use and
 * then shared by every call.
 */
object IntegrityRepository {

    val gson by lazy { Gson() }
    val client by lazy {
        val logging = HttpLoggingInterceptor().apply {
            // Level NONE keeps request bodies and headers out of the log output.
            this.level = HttpLoggingInterceptor.Level.NONE
        }
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(logging)
            .build()
    }

    // Sends the collected integrity data to the server and stores the outcome in native flags.
    fun checkIntegrity() {
        // Runs on the IO dispatcher because execute() blocks. The coroutine is not tied to any
        // lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            // execute() throws on network failure or on a 15 s connect, read or write timeout; the
            // check then ends and none of the flags below are set. Only the status is used, so the
            // response is closed at once.
            val result = try { client.newCall(
                Request.Builder()
                    .url(NetworkService.BASE_URL + "data-checker")
                    .post(gson.toJson(App.integrity).toRequestBody())
                    .header("package", BuildConfig.APPLICATION_ID)
                    .header("app-version", BuildConfig.VERSION_CODE.toString())
                    .header("Content-Type", "application/json")
                    .build()
            ).execute() } catch (e: IOException) { return@launch }
            result.close()
            Ndk.set99(true)
            Ndk.set5(result.isSuccessful)
            Ndk.set7(!result.isSuccessful)
            Ndk.set2(result.isSuccessful)
            // After this branch, set2 has been given true in both outcomes.
            if (!result.isSuccessful) {
                Ndk.set2(true)
                Ndk.set11(false)
            } else {
                Ndk.set1(false)
                Ndk.set99(true)
            }
        }
    }

}
