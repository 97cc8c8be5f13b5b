/*
 * Runs the VIP screen in its Russian-location form under the ru qualifier, where access comes from
 * a promo code or from a payment page in a WebView. setUp makes the server answer get-my-ip with
 * Russia and sets App.isRuLocation to false, so a test can wait for the app to turn it true. The
 * first test sends a wrong code and then a right one, and checks the button state, the toast and
 * the stored VIP state. The second calls the WebView client by hand with a bank-app link, an
 * ordinary link and the success URL.
 */
package free.vpn.proxy.secure.main.vip_access_ru.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.ActivityView
import free.vpn.proxy.secure.main.Screens
import host.AppSigning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "ru")
class VipAccessRuTest : Screens() {
    @Before
    fun setUp() {
        server.requests.clear()
        server.purchases.clear()
        App.isRuLocation = false
        server.documents["get-my-ip"] = """{"country": "Russia"}"""
        App.userAccount = null
    }

    @Test
    fun wrongCodeShowsErrorAndRightCodeGivesVip() {
        AppSigning.sign(App.getAppContext())
        val activity = Robolectric.buildActivity(ActivityView::class.java).setup().get()
        // Both conditions are needed: the recorded request shows that this server gave the
        // location answer.
        waitFor { App.isRuLocation && server.requests.any { it.startsWith("GET /api/get-my-ip") } }
        activity.findViewById<View>(R.id.ll_open_vip_access).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is FragmentView)
        screenshot(activity, "vip_access_ru")
        val code = activity.findViewById<EditText>(R.id.et_promocode)
        val button = activity.findViewById<Button>(R.id.button3)

        code.setText("NOSUCHCD")
        button.performClick()
        // The button is disabled as soon as the code is sent and is enabled again only once the
        // error toast is shown.
        assertFalse(button.isEnabled)
        waitFor { ShadowToast.getTextOfLatestToast() == "Неверный или недействительный код!" }
        assertTrue(button.isEnabled)
        assertFalse(App.getSp().isVIPEnable)

        code.setText("PAIDUSR1")
        button.performClick()
        waitFor { App.getSp().isVIPEnable }
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cl_vip_enable).visibility)
        // The accepted code itself becomes the stored server token.
        assertEquals("PAIDUSR1", App.getSp().serverToken)
        assertEquals(activity.getString(R.string.lbl_update_to_vip), activity.findViewById<TextView>(R.id.tv_vip).text)
    }

    @Test
    fun paymentPageGoesOnAfterABankAppAndItsSuccessGivesVip() = launch { activity ->
        activity.openVIPAccessRU()
        idle()
        val wv = activity.findViewById<WebView>(R.id.webView)
        val client = shadowOf(wv).webViewClient
        // A link with a non-http scheme goes to the system as an ACTION_VIEW activity rather than
        // into the WebView.
        client.shouldOverrideUrlLoading(wv, "bankapp://pay?order=1")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // An https link is loaded in the same WebView.
        client.shouldOverrideUrlLoading(wv, "https://localhost:18443/next")
        assertEquals("https://localhost:18443/next", shadowOf(wv).lastLoadedUrl)

        // The success page's code check does not block the screen.
        val start = System.currentTimeMillis()
        client.shouldOverrideUrlLoading(wv, "https://localhost:18443/success-paymant/PAIDUSR1")
        // The limit is measured on the wall clock: the client call must return within 1000 ms
        // while the code check is still pending.
        assertTrue(System.currentTimeMillis() - start < 1000)
        // Moves the main looper's virtual clock forward 3 s so that work posted with a delay after
        // the success page runs before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        waitFor { App.getSp().isVIPEnable }
        assertEquals("PAIDUSR1", App.getSp().serverToken)
    }
}
