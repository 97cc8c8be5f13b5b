/*
 * Screen tests for the server list, using the ApiServer's servers document with Germany,
 * Netherlands and United States. They cover tabs, favourites, ping cells, a country code with no
 * flag, picking a server or auto choose, the error on an empty list under both list logics, and
 * redraws of the disable-aware layout. open clicks the list row and waits for the adapter, and row
 * finds an attached child by the Server in its tag.
 */
package free.vpn.proxy.secure.main.server_list

import android.view.View
import android.widget.TextView
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.TestHost
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.ActivityView
import free.vpn.proxy.secure.main.Screens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class ServerListTest : Screens() {

    private fun open(activity: ActivityView): FragmentView {
        activity.findViewById<View>(R.id.ll_open_server_list).performClick()
        // The fragment is committed before its adapter is set, so waiting on mServersAdapter means
        // the list has loaded.
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.main_content) as? FragmentView)?.mServersAdapter != null }
        return activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView
    }

    private fun FragmentView.titles() = mServersAdapter.mListServer.map { it.title }

    private fun FragmentView.row(title: String): View =
        (0 until listView.childCount).map { listView.getChildAt(it) }.first { (it.tag as? free.vpn.proxy.secure.model.Server)?.title == title }

    @Test
    fun listTabsFavouritesAndPings() = launch { activity ->
        var view = open(activity)
        assertEquals(listOf("Germany", "Netherlands", "United States"), view.titles())
        assertTrue(server.requests.any { it.startsWith("GET /api/openvpn-server") })
        screenshot(activity, "server_list")

        // each ping lands on its own row, below the auto-choose header
        waitFor { App.mServerList.all { it.pingTime != null } }
        // Server i gets ping 100+i, so the first shows 100ms and the third 102ms; each row is
        // invalidated by index and must show its own value.
        App.mServerList.forEachIndexed { i, s -> s.pingTime = "${100 + i}"; view.invalidateServerItem(i, s, 0) }
        idle()
        App.mServerList.forEachIndexed { i, s ->
            assertEquals("${100 + i}ms", view.row(s.title).findViewById<TextView>(R.id.tv_server_ping_time).text.toString())
        }

        // The free tab keeps only type 1 servers, here Germany and Netherlands.
        activity.findViewById<View>(R.id.tv_free).performClick()
        idle()
        assertEquals(listOf("Germany", "Netherlands"), view.titles())
        assertTrue(view.mServersAdapter.mListServer.all { it.type == 1 })

        // Netherlands is marked as a favourite, and after reopening, the favourites tab must list
        // only it.
        view.row("Netherlands").findViewById<View>(R.id.iv_add_fav).performClick()
        view = open(activity)
        activity.findViewById<View>(R.id.tv_favorites).performClick()
        idle()
        assertEquals(listOf("Netherlands"), view.titles())
    }

    @Test
    fun serverOfCountryWithoutFlagIsListed() {
        val defaults = server.documents.getValue("servers")
        // Germany's country code is swapped for xk; the server must still be listed under its own
        // name.
        server.documents["servers"] = defaults.replace("\"country\": \"de\"", "\"country\": \"xk\"")
        try {
            launch { activity ->
                val view = open(activity)
                assertEquals(listOf("Germany", "Netherlands", "United States"), view.titles())
                assertEquals("Germany", view.row("Germany").findViewById<TextView>(R.id.tv_server_name).text.toString())
            }
        } finally {
            server.documents["servers"] = defaults
        }
    }

    @Test
    fun pickServerOrAuto() = launch { activity ->
        var view = open(activity)
        // a VIP row is greyed for a free user and its click does nothing
        val vip = view.row("United States")
        // The row's cl1 layout reports the greyed state, and the click must leave currentServer
        // null.
        assertTrue((vip.findViewById<View>(R.id.cl1) as ConstrainLayoutWithDisableSupport).isDisabled)
        vip.performClick()
        idle()
        assertNull(App.currentServer)

        // Clicking a free server selects it, turns auto choose off and returns to the start
        // screen.
        view.row("Germany").performClick()
        idle()
        assertEquals("Germany", App.currentServer.title)
        assertFalse(App.isAutoChooseServer)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is free.vpn.proxy.secure.main.start.FragmentView)

        view = open(activity)
        // The header row is the auto-choose entry; clicking it turns auto back on and clears the
        // selection.
        view.viewHeader.performClick()
        idle()
        assertTrue(App.isAutoChooseServer)
        assertNull(App.currentServer)
    }

    private fun emptyListIsAnError(newLogic: Boolean) = launch { activity ->
        waitFor { server.requests.any { it.startsWith("GET /api/app-configuration") } }
        TestHost.run(2)
        val servers = server.documents.getValue("servers")
        server.documents["servers"] = ""
        try {
            // With the list nulled, the click has to request it, and the reply is now empty.
            App.mServerList = null
            App.getSp().setNewLogicServerList(newLogic)
            // Resetting toasts means the wait below only passes on a toast raised by this click.
            ShadowToast.reset()
            activity.findViewById<View>(R.id.ll_open_server_list).performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            idle()
            assertEquals("Request error: empty server list", ShadowToast.getTextOfLatestToast())
            assertNull(App.mServerList)
            // The list screen must not open: the start fragment stays and mServerList remains
            // null.
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_content) is free.vpn.proxy.secure.main.start.FragmentView)
        } finally {
            server.documents["servers"] = servers
        }
    }

    @Test
    fun emptyListIsAnError() = emptyListIsAnError(false)

    @Test
    fun emptyNewLogicListIsAnError() = emptyListIsAnError(true)

    @Test
    fun disabledStateRedraws() {
        val layout = ConstrainLayoutWithDisableSupport(App.getAppContext(), null)
        // Each of the two values must invalidate the layout, so clearing the disabled state
        // redraws too.
        for (disabled in listOf(true, false)) {
            shadowOf(layout).clearWasInvalidated()
            layout.setDisabled(disabled)
            assertTrue(shadowOf(layout).wasInvalidated())
        }
    }
}
