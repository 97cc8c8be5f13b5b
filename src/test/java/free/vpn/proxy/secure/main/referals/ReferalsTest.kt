/*
 * Screen tests for the referral page reached from the VIP-free row. One test checks that the copy
 * button puts the shown link on the clipboard. It also checks that the share button starts a
 * chooser around an ACTION_SEND whose text ends with that link. The other feeds the same RefInfo
 * ten times and checks the count label always shows the delivered count, formatted through
 * lbl_get_vip_free_header2.
 */
package free.vpn.proxy.secure.main.referals

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.Screens
import free.vpn.proxy.secure.model.RefInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class ReferalsTest : Screens() {

    @Test
    fun linkIsCopiedAndShared() = launch { activity ->
        activity.findViewById<View>(R.id.cl_vip_free).performClick()
        // The click commits the fragment, and idling runs that commit before main_content is read.
        idle()
        val view = activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView
        screenshot(activity, "referals")

        view.requireView().findViewById<View>(R.id.btn_ref_copy_link).performClick()
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is compared with the label, so whatever link the page shows is the one
        // that must be copied.
        assertEquals(view.tvLinkText.text.toString(), clipboard.primaryClip!!.getItemAt(0).text.toString())

        view.requireView().findViewById<View>(R.id.btn_ref_share_link).performClick()
        // Read right after the click, the first recorded intent is the chooser.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(view.tvLinkText.text.toString()))
    }

    @Test
    fun countIsTheDeliveredOne() = launch { activity ->
        activity.findViewById<View>(R.id.cl_vip_free).performClick()
        idle()
        val view = activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView
        // Repeating the same update checks that the label is replaced, not added to; with 3
        // delivered, the text stays the header formatted with 3.
        repeat(10) {
            view.updateRefInfo(RefInfo("link", 3))
            assertEquals(activity.getString(R.string.lbl_get_vip_free_header2, 3), view.tvCountRef.text.toString())
        }
    }
}
