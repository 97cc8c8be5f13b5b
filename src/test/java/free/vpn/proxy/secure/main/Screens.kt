/*
 * Base for screen tests, with one ApiServer started and closed around each subclass's tests.
 * launch resets App's server choice, signs the context, runs the test body on a resumed
 * ActivityView, then idles and closes the controller. idle runs the main looper's queued tasks,
 * and waitFor polls a condition while idling. screenshot draws the window into a PNG.
 */
package free.vpn.proxy.secure.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.TestHost
import host.ApiServer
import host.AppSigning
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Screen tests: the real App and ActivityView against the replacement API server. */
abstract class Screens {
    companion object {
        lateinit var server: ApiServer

        @BeforeClass @JvmStatic fun startServer() { server = TestHost.startServer() }
        @AfterClass @JvmStatic fun stopServer() = server.close()
    }

    fun launch(body: (ActivityView) -> Unit) {
        // A null current server with auto choose on is the starting state that the server-list
        // tests assert against.
        App.mServerList = null
        App.currentServer = null
        App.isAutoChooseServer = true
        AppSigning.sign(App.getAppContext())
        // The body runs first, then idle lets tasks it posted finish before use closes the
        // controller.
        Robolectric.buildActivity(ActivityView::class.java).setup().use { body(it.get()); idle() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(cond: () -> Boolean) {
        // Polls every 20 ms, idling the looper after each sleep, and fails with "timed out" after
        // 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    fun screenshot(activity: ActivityView, name: String) {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The screenshots.dir property overrides the output folder; mkdirs creates it on first
        // use.
        val dir = File(System.getProperty("screenshots.dir", "target/screenshots")).apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
