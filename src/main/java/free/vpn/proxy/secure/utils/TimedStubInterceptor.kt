/*
 * OkHttp interceptor that passes requests through for about five seconds after it is created.
 * After that it answers every request locally with an empty HTTP 500 response and never contacts
 * the server.
 */
package free.vpn.proxy.secure.utils

import android.os.CountDownTimer
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response

class TimedStubInterceptor : Interceptor {

    /**
     * The flag is volatile because onFinish sets it on the timer's thread while intercept reads it
     * on OkHttp threads. Once set it is never cleared.
     */
    @Volatile
    private var isBlockRequest = false
    private val timer = object : CountDownTimer(5_000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() {
            isBlockRequest = true
        }
    }.start()
    
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return when {
            isBlockRequest -> Response.Builder()
                .request(request)
                .code(500)
                .message("")
                .protocol(Protocol.HTTP_1_1)
                .build()
            else -> chain.proceed(request)
        }
    }
}
