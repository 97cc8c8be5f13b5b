/*
 * Drives the settings screen under Robolectric: it opens the screen from the drawer, clicks its
 * three switches in turn, and after each click reads the Gson-stored Settings from shared
 * preferences. It then leaves through the drawer icon, reopens the screen, and checks that the
 * switches show the saved state. open returns the switches in the same order that saved returns
 * its booleans, so index i of one matches index i of the other.
 */
package free.vpn.proxy.secure.main.settings.main

import android.view.View
import android.widget.Switch
import com.google.gson.Gson
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.ActivityView
import free.vpn.proxy.secure.main.Screens
import free.vpn.proxy.secure.model.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsTest : Screens() {

    /**
     * Clicks the drawer entry and calls idle() before looking up the fragment, so it reads the
     * fragment now in main_content; the cast throws if another fragment is there.
     */
    private fun open(activity: ActivityView): List<Switch> {
        activity.findViewById<View>(R.id.ll_settings).performClick()
        idle()
        val view = activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView
        return listOf(view.swStartAuto, view.swUpdate, view.swNotify)
    }

    /**
     * Parses the stored JSON again on every call, so asserts check what was written rather than
     * what the switches show.
     */
    private fun saved() = Gson().fromJson(App.getSp().settings, Settings::class.java)
        .let { listOf(it.isStartAuto, it.isUpdate, it.isNoify) }

    @Test
    fun eachSwitchIsSavedAndReadBack() = launch { activity ->
        var switches = open(activity)
        screenshot(activity, "settings")
        switches.forEachIndexed { i, sw ->
            sw.performClick()
            // This expects every switch to start off: after the click at i = 1 the expected list
            // is [true, true, false], because the earlier switch stays on.
            assertEquals(List(3) { it <= i }, saved())
        }

        (activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView)
            .requireView().findViewById<View>(R.id.iv_drawer).performClick()
        idle()
        // The switches are looked up again after leaving, so the all-true check reads the reopened
        // screen's state.
        switches = open(activity)
        assertEquals(listOf(true, true, true), switches.map { it.isChecked })
        switches[2].performClick()
        // Turning only the third switch off changes only the third saved value.
        assertEquals(listOf(true, true, false), saved())
    }
}
