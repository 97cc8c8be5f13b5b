package free.vpn.proxy.secure.main.banner

import android.content.Intent
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.TestHost
import free.vpn.proxy.secure.main.Screens
import host.AppSigning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the replacement server's test CA
class ActivityViewTest : Screens() {
    /** Launches the app; answers the banner intent it started, if any. */
    private fun launch(): Intent? {
        val main = Robolectric.buildActivity(free.vpn.proxy.secure.main.ActivityView::class.java).setup().get()
        TestHost.run(3)
        // Drains the started intents and returns the first one aimed at the banner activity, or
        // null if there is none.
        return generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == ActivityView::class.java.name }
    }

    /**
     * The process's first launch (session 5) brings the app configuration that names the ads server; ads.json
     * then gives every 3rd session (t_sessions_period) outside the share-info sessions "3,7": session 6.
     */
    @Test
    fun houseAdOpensAtItsSessionAndTracksClick() {
        AppSigning.sign(App.getAppContext())
        // Set to 4 so that the first launch is session 5.
        App.getSp().setCountSession(4)
        launch()

        // The second launch is session 6, which is the session the ad is due in.
        val intent = launch()
        assertEquals(6, App.getSp().getCountSession())

        val banner = Robolectric.buildActivity(ActivityView::class.java, intent).setup().get()
        banner.findViewById<android.view.View>(R.id.iv_banner).performClick()
        // The click opens the ad's link on the replacement server.
        assertEquals("https://localhost:${server.port}/ads/1", shadowOf(banner).nextStartedActivity.dataString)
        TestHost.run(1)
        // The tracking request is sent in the background, so a second of looper time lets it reach
        // the server.
        assertTrue(server.requests.toString(), server.requests.any { it.contains("method=trackStats&ads_id=1") && it.endsWith("point=2") })
    }
}
