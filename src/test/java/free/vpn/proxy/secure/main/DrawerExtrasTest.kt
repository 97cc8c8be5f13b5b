/*
 * Drives two drawer rows of ActivityView. The share row must start a chooser wrapping an
 * ACTION_SEND whose text carries the store link for this package. The questions row must put the
 * feedback fragment into main_content, and that fragment's drawer icon must bring back the start
 * fragment. TestHost.run is called after the launch and after the questions click, before any
 * screen is read.
 */
package free.vpn.proxy.secure.main

import android.content.Intent
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.TestHost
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
class DrawerExtrasTest : Screens() {
    @Test
    fun shareRowAndQuestionsRow() {
        AppSigning.sign(App.getAppContext())
        val activity = Robolectric.buildActivity(ActivityView::class.java).setup().get()
        TestHost.run(2)

        activity.findViewById<android.view.View>(R.id.ll_share).performClick()
        // nextStartedActivity removes the intent it returns, so it is read once, straight after
        // the click.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://play.google.com/store/apps/details?id=free.vpn.proxy.secure"))

        activity.findViewById<android.view.View>(R.id.ll_questions).performClick()
        TestHost.run(1)
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_content)
        assertTrue(screen is free.vpn.proxy.secure.main.feedback.FragmentView)
        // The click goes to the feedback screen's own drawer icon, and it must restore the start
        // screen.
        screen!!.requireView().findViewById<android.view.View>(R.id.iv_drawer).performClick()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is free.vpn.proxy.secure.main.start.FragmentView)
    }
}
