package free.vpn.proxy.secure

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import host.ApiServer
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Host parts shared by the EXTRAS tests: the app's signing certificate (a device always has one) and the looper run. */
object TestHost {
    /** Starts the replacement server; Retrofit (seeing the VM as Android) answers on the main thread, as on Android. */
    @JvmStatic
    fun startServer(): ApiServer {
        System.setProperty("java.vm.name", "Dalvik")
        return ApiServer.start()
    }

    @JvmStatic
    fun signApp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("00"))) }
    }

    /** Runs the main looper for the given app time, letting background work (network) post back in real time. */
    @JvmStatic
    fun run(seconds: Int) = repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
