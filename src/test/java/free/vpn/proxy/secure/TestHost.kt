package free.vpn.proxy.secure

import android.os.Looper
import host.ApiServer
import host.MainThreadCallbacks
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Host parts shared by the tests: the replacement server and the looper run. */
object TestHost {
    /** Starts the replacement server; Retrofit answers on the main thread, as on Android. */
    @JvmStatic
    fun startServer(): ApiServer {
        MainThreadCallbacks.install()
        return ApiServer.start()
    }

    /** Runs the main looper for the given app time, letting background work (network) post back in real time. */
    @JvmStatic
    fun run(seconds: Int) = repeat(seconds * 10) {
        // Each step advances app time by 100 ms and sleeps 20 ms of real time so network threads
        // can post back. So run(4) takes 40 steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
