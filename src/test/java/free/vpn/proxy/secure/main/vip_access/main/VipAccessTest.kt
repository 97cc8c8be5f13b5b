/*
 * Exercises the VIP screen's purchase flows against BillingClient's static lists and the ApiServer
 * from Screens. setUp clears the server's request and purchase records, the billing lists and the
 * consent counter, and sets App.isRuLocation to true. launch can then wait for the app to turn the
 * flag false, which marks its location check as done. One test leaves billing empty, so the
 * purchase flow reports USER_CANCELED and nothing is recorded. The other fills products and
 * purchases, so each plan click is consumed and reaches the server.
 */
package free.vpn.proxy.secure.main.vip_access.main

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.ump.UserMessagingPlatform
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.ActivityView
import free.vpn.proxy.secure.main.Screens
import host.AppSigning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VipAccessTest : Screens() {
    @Before
    fun setUp() {
        server.requests.clear()
        server.purchases.clear()
        // This is true here so that launch's wait for false can only pass after this launch's
        // location answer.
        App.isRuLocation = true
        App.userAccount = null
        App.isShowEeaAds = false
        UserMessagingPlatform.consentFormsShown = 0
        BillingClient.products.clear()
        BillingClient.purchases.clear()
    }

    @Test
    fun unpaidBillingBuysNothingAndConsentIsAskedOnce() {
        val activity = launch()
        waitFor { App.isShowEeaAds }
        // The consent form is counted once on the first launch, after EEA ads are turned on.
        assertEquals(1, UserMessagingPlatform.consentFormsShown)

        openVip(activity)
        val privacy = activity.findViewById<View>(R.id.tv_eea_privacy)
        assertEquals(View.VISIBLE, privacy.visibility)
        privacy.performClick()
        // With purchases empty, launchBillingFlow reports USER_CANCELED with a null list, so
        // neither the server nor the VIP flag changes.
        activity.findViewById<View>(R.id.cl_one_month_subscribe).performClick()
        idle()
        assertTrue(server.purchases.isEmpty())
        assertFalse(App.getSp().isVIPEnable)
        assertNull(App.userAccount)

        // The flag is reset so the second launch waits again; the counter still at 1 shows consent
        // is not asked a second time.
        App.isRuLocation = true
        launch()
        idle()
        assertEquals(1, UserMessagingPlatform.consentFormsShown)
    }

    @Test
    fun purchaseIsConsumedRecordedAndMakesVip() {
        // Prices are in micros: 4990000 / 1e6 gives 4.99, shown as "$4.99"; 23940000 gives
        // "$23.94". The SKU ids follow vpn.free.<months>.vpn.
        listOf("1" to 4990000, "6" to 23940000, "12" to 35880000).forEach { (months, micros) ->
            BillingClient.products += SkuDetails("""{"productId":"vpn.free.$months.vpn","price":"$${micros / 1e6}",
                "price_amount_micros":$micros,"price_currency_code":"USD"}""")
        }
        val activity = launch()
        openVip(activity)
        assertEquals("$4.99", activity.findViewById<TextView>(R.id.tv_one_month_price).text.toString())
        screenshot(activity, "vip_access")

        // first purchase, no account yet: purchase-temp creates one
        BillingClient.purchases += Purchase("""{"purchaseToken":"token-1"}""", "")
        activity.findViewById<View>(R.id.cl_one_month_subscribe).performClick()
        waitFor { App.getSp().isVIPEnable }
        assertTrue(BillingClient.purchases.isEmpty())
        // single() also fails if more than one purchase was recorded.
        assertEquals("vpn.free.1.vpn" to "token-1", server.purchases.single().let { it.first to it.second })
        assertEquals(App.userAccount.access_token, App.getSp().serverToken)

        // another purchase under that account: POST purchase, the user is reloaded into the drawer
        BillingClient.purchases += Purchase("""{"purchaseToken":"token-2"}""", "")
        activity.findViewById<View>(R.id.cl_six_month_subscribe).performClick()
        val drawerLabel = activity.findViewById<TextView>(R.id.tv_vip)
        // The drawer label change is awaited so the request check below runs after the user
        // reload.
        waitFor { drawerLabel.text == activity.getString(R.string.lbl_update_to_vip) }
        assertTrue(server.requests.contains("POST /api/purchase"))
        assertEquals("token-2", server.purchases.last().second)
    }

    private fun launch(): ActivityView {
        AppSigning.sign(App.getAppContext())
        val activity = Robolectric.buildActivity(ActivityView::class.java).setup().get()
        waitFor { !App.isRuLocation }
        return activity
    }

    private fun openVip(activity: ActivityView) {
        activity.findViewById<View>(R.id.ll_open_vip_access).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is FragmentView)
    }
}
