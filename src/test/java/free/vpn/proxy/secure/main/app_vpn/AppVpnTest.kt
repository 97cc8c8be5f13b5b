/*
 * Tests of the per-app VPN screen. install adds three packages to the shadow package manager,
 * giving two a launcher activity and one none. open clicks the tunnel row and waits for the
 * screen's adapter, and switchOf finds a row's switch by its package tag. One test checks that
 * search text typed before the list loads still filters it. The other checks that only launcher
 * apps are listed and a free user's switches are locked. It then checks that a VIP toggle saves
 * the exclusion, and that connecting with the saved lists leaves the excluded package out of
 * ActivityView's app set.
 */
package free.vpn.proxy.secure.main.app_vpn

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.Switch
import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.R
import free.vpn.proxy.secure.main.ActivityView
import free.vpn.proxy.secure.main.Screens
import free.vpn.proxy.secure.model.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppVpnTest : Screens() {

    private fun install(activity: ActivityView) {
        val pm = shadowOf(activity.packageManager)
        // Each label is the last segment of the package name, e.g. com.example.mail is shown as
        // mail.
        for (pkg in listOf("com.example.maps", "com.example.mail", "com.example.service")) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfterLast('.') }
            })
            // The service package gets no launcher activity, so the screen must leave it out.
            if (pkg.endsWith("service")) continue
            val main = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(main)
            pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun open(activity: ActivityView): FragmentView {
        activity.findViewById<View>(R.id.ll_tunel).performClick()
        // The fragment exists before its adapter is set, so waiting on mAppAdapter means the list
        // has loaded.
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.main_content) as? FragmentView)?.mAppAdapter != null }
        return activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView
    }

    private fun FragmentView.switchOf(pkg: String): Switch =
        (0 until listView.childCount).mapNotNull { listView.getChildAt(it).findViewById<Switch>(R.id.sw) }.first { it.tag == pkg }

    @Test
    fun searchTypedBeforeTheListLoadsFiltersIt() = launch { activity ->
        install(activity)
        App.getSp().setISVipEnable(true)
        activity.findViewById<View>(R.id.ll_tunel).performClick()
        // Running the pending transaction makes the fragment available, so text is typed at once,
        // before the app list has loaded.
        activity.supportFragmentManager.executePendingTransactions()
        val view = activity.supportFragmentManager.findFragmentById(R.id.main_content) as FragmentView
        view.etSearch.setText("mail")
        // The list's adapter is wrapped in a HeaderViewListAdapter and is unwrapped before
        // reading; mail must match exactly one app.
        waitFor { ((view.listView.adapter as? HeaderViewListAdapter)?.wrappedAdapter as? AppAdapter)?.listApp?.size == 1 }
        assertEquals("com.example.mail", ((view.listView.adapter as HeaderViewListAdapter).wrappedAdapter as AppAdapter).listApp[0].packageName)
    }

    @Test
    fun launchableAppsAndExclusionReachConnect() = launch { activity ->
        install(activity)
        var view = open(activity)
        val packages = view.mAppAdapter.listApp.map { it.packageName }
        assertTrue(packages.containsAll(listOf("com.example.maps", "com.example.mail")))
        assertFalse(packages.contains("com.example.service"))
        screenshot(activity, "app_vpn")
        // free users cannot edit
        assertFalse(view.switchOf("com.example.maps").isEnabled)

        App.getSp().setISVipEnable(true)
        // The screen is closed and opened again so that it is built with VIP on.
        view.closeFragment()
        view = open(activity)
        view.switchOf("com.example.maps").performClick()
        // Read through a new Repository after the click on maps, the disabled list holds only that
        // package.
        assertEquals(listOf("com.example.maps"), Repository().vpnAppListDisable)

        // connect (start screen -> ActivityView.start_vpn) builds its app set from the saved lists
        view.closeFragment()
        idle()
        // A non-null prepare result means consent is pending, so the start stops short of the
        // service while still building its app set.
        ShadowVpnService.setPrepareResult(Intent())
        val start = activity.supportFragmentManager.findFragmentById(R.id.main_content) as free.vpn.proxy.secure.main.start.FragmentView
        start.openVPN(ServerConfig(), Repository().vpnAppList, Repository().vpnAppListDisable)
        // Read by reflection because this test sits in another package; mail must remain and the
        // excluded maps must be gone.
        val apps = ActivityView::class.java.getDeclaredField("mListApp").apply { isAccessible = true }.get(activity) as Set<*>
        assertTrue(apps.contains("com.example.mail"))
        assertFalse(apps.contains("com.example.maps"))
    }
}
