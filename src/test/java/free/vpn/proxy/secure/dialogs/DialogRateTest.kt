/*
 * Checks the two outcomes of the rate dialog on the main screen: a high rating leads to the store
 * page, and a low one opens a feedback dialog. Before any test, the replacement server's
 * app-configuration document is edited to set pop_star_show to 1. Each test then signs the app,
 * sets the session count, builds the activity, runs the looper until the dialog shows, and submits
 * a rating.
 */
package free.vpn.proxy.secure.dialogs

import android.app.Dialog
import android.view.View
import android.widget.RatingBar
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.TestHost
import free.vpn.proxy.secure.main.ActivityView
import free.vpn.proxy.secure.main.Screens
import host.AppSigning
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the replacement server's test CA
@Config(qualifiers = "ru")
class DialogRateTest : Screens() {
    companion object {
        @BeforeClass @JvmStatic fun configure() {
            // This is a plain text replace, so the document must hold exactly "pop_star_show": 0
            // with that spacing. getValue throws if there is no document under that key.
            server.documents["app-configuration"] =
                server.documents.getValue("app-configuration").replace("\"pop_star_show\": 0", "\"pop_star_show\": 1")
        }
    }

    /** Session 10 (onCreate counts 9 -> 10), RU locale, pop_star_show 1: the app configuration brings up the rate dialog. */
    private fun rateWith(stars: Float): ActivityView {
        AppSigning.sign(App.getAppContext())
        App.getSp().setCountSession(9)
        val activity = Robolectric.buildActivity(ActivityView::class.java).setup().get()
        // Four seconds of looper time lets the configuration request answer and the dialog appear.
        TestHost.run(4)
        // Picks the last dialog still showing that contains a rating bar, which skips any other
        // dialogs shown at startup.
        val dialog: Dialog = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<RatingBar>(R.id.ratingBar) != null }
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = stars
        dialog.findViewById<View>(R.id.button_send).performClick()
        return activity
    }

    @Test
    fun fiveStarsStartReviewFlow() {
        val activity = rateWith(5f)
        // the review stand-in finds no Play services, so the flow ends on the store page
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.dataString }.toList()
        assertTrue(started.toString(), "market://details?id=free.vpn.proxy.secure" in started)
    }

    @Test
    fun twoStarsOpenFeedbackDialog() {
        rateWith(2f)
        val feedback = ShadowDialog.getLatestDialog()
        // The feedback dialog is recognised by its close view.
        assertTrue(feedback.isShowing && feedback.findViewById<View>(R.id.tv_close) != null)
    }
}
