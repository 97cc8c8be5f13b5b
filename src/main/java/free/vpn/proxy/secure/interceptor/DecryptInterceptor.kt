/*
 * Signs each outgoing OkHttp request with a hash, the app's signature list and a timestamp, then
 * swaps a successful response's body for the output of the injected decrypt function. intercept
 * first calls the top-level prepare. It then builds all three headers from one timestamp string,
 * so the hashed value and the timestamp header agree, and proceeds down the chain. Unsuccessful or
 * bodiless responses are returned unchanged.
 */
package free.vpn.proxy.secure.interceptor

import android.util.Log
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.Lib
import free.vpn.proxy.secure.utils.SignatureCheck
import free.vpn.proxy.secure.utils.gener
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class DecryptInterceptor(private val decrypt: (String) -> String) : Interceptor {

    /**
     * Computed once per interceptor instance, on the first request, and reused after that; the
     * list is joined with semicolons into the s header.
     */
    private val signatures by lazy {
        SignatureCheck.isAppSignatureValid(App.getAppContext())
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        prepare()
        val originalRequest = chain.request()
        val timeSpan = System.currentTimeMillis().toString()
        val builder = originalRequest.newBuilder()
        with(originalRequest) {
            // The hash input is the timestamp digits, then the encoded path, then
            // body?.toString(); for a GET to /v1/list it is just the digits followed by /v1/list.
            val hash = (timeSpan + url.encodedPath + (body?.toString() ?: ""))
            val md5 = hash.gener(Lib.p0())
            builder.header("az-ray", md5)
            builder.header("s", signatures.joinToString(";"))
            builder.header("timestamp", timeSpan)
        }
        val modifiedRequest = builder.build()
        val originalResponse = chain.proceed(modifiedRequest)
        val responseBody = originalResponse.body
        return if (responseBody != null && originalResponse.isSuccessful) {
            // string() consumes the body, so a new body carrying the decrypted text must replace
            // it; that body is labelled application/json whatever the server sent.
            val encryptedResponse = responseBody.string()
            Log.d("this", "DecryptInterceptor: encoded -> ${encryptedResponse}")
            val decryptedResponse = decrypt(encryptedResponse)
            val mediaType = "application/json".toMediaTypeOrNull()
            val decryptedBody = decryptedResponse.toResponseBody(mediaType)
            originalResponse.newBuilder()
                .body(decryptedBody)
                .build()
        } else {
            originalResponse
        }
    }
}
