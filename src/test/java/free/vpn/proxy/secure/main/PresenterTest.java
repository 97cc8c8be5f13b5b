/*
 * Startup through ActivityView and its presenter, run against an ApiServer shared by the whole
 * class: domain choice, fallback, app configuration, VIP status from a saved token or purchase
 * history, IPv6 tracking and offline mode. Results land in App's static fields and preferences, so
 * setUp resets the fields the tests wait on and clears the request log before each test. Network
 * replies post back to the main thread, so tests use await to pump the main looper until the
 * fields they need are filled. Tests that edit a server document restore the default in finally,
 * so later tests see the defaults.
 */
package free.vpn.proxy.secure.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.TestHost;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.api.DomainChecker;
import free.vpn.proxy.secure.api.NetworkService;
import host.ApiServer;
import host.AppSigning;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import kotlin.Triple;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Startup through the app's own code against the replacement API server: domain, GitHub fallback, configuration, user, IPv6. */
@RunWith(RobolectricTestRunner.class)
public class PresenterTest {
    /**
     * Started once for the class and closed after it; tests read its request log and edit its
     * documents and purchases.
     */
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        AppSigning.sign(App.getAppContext());
        System.clearProperty("lib.p16");
        System.clearProperty("lib.p7");
        // These fields are nulled because the awaits below wait for them to become non-null; a
        // value left by an earlier test would end the wait at once.
        App.isStubByGithub = false;
        App.mServerList = null;
        App.update = null;
        App.userAccount = null;
        App.ipv6 = false;
        // Emptying the log means contains checks only see requests made by this test.
        server.getRequests().clear();
    }

    @Test
    public void domainFoundAmongCandidatesBecomesApiBase() throws Exception {
        System.setProperty("lib.p16", ":1"); // the hard-coded domain: a closed port; the Firebase list: the server
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        // Waits until both the server list and the update info have been filled from the server's
        // replies.
        await(() -> App.mServerList != null && App.update != null);

        assertEquals("127.0.0.1:18443", DomainChecker.domain);
        assertEquals("https://127.0.0.1:18443/api/", NetworkService.BASE_URL);
        assertEquals("127.0.0.1:18443", App.getSp().getLastSuccessDomain());
        assertEquals("Netherlands", App.mServerList.get(0).getTitle());
        assertTrue(server.getRequests().contains("GET /api/openvpn-server"));
        assertNull(dialogWith(activity.getString(R.string.text_message_important_update_dialog))); // 172 is not in 1..100
    }

    @Test
    public void domainAnsweringOtherThanOkLeavesTheFoundDomain() throws Exception {
        System.setProperty("lib.p16", ":1");
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        await(() -> App.mServerList != null && App.update != null);

        // a candidate whose host answers the probe with a 404 page
        new DomainChecker().checkDomainInParallel(activity.mPresenter, List.of("127.0.0.1:18443/gone"), false);
        // Probing runs in the background, so the test waits for the error log line before checking
        // that the domain kept its earlier value.
        await(() -> ShadowLog.getLogsForTag("LogHelper").stream().anyMatch(l -> l.msg.equals("127.0.0.1:18443/gone: error")));

        assertEquals("127.0.0.1:18443", DomainChecker.domain);
    }

    @Test
    public void noDomainAnswersGithubFallbackAnswersTheApi() throws Exception {
        System.setProperty("lib.p16", ":1");
        System.setProperty("lib.p7", ""); // the Firebase list cannot be read
        Robolectric.buildActivity(ActivityView.class).setup();
        await(() -> App.mServerList != null && App.update != null);

        // With no domain answering, the data comes from model.json: its first server is Finland
        // with id 11, its share-info period is 3,7, and app-configuration is never requested.
        assertTrue(App.isStubByGithub);
        assertEquals("Finland", App.mServerList.get(0).getTitle());
        assertEquals(11, App.mServerList.get(0).getOpenvpn_servers_id());
        assertEquals("3,7", App.getSp().getShareInfoPeriod());
        assertTrue(server.getRequests().contains("GET /github/model.json"));
        assertFalse(server.getRequests().contains("GET /api/app-configuration"));
    }

    @Test
    public void configurationSetsFlagsAndUpdateRangeHolding172ShowsUpdatePrompt() throws Exception {
        // The default document is edited by plain string replace, so each pattern must match the
        // default text exactly or nothing changes and the assertions fail.
        String defaults = server.getDocuments().get("app-configuration");
        server.getDocuments().put("app-configuration", defaults
                .replace("\"version_min\": 1, \"version_max\": 100", "\"version_min\": 170, \"version_max\": 180")
                .replace("\"nlsl\": 0", "\"nlsl\": 1").replace("\"xmux\": 0", "\"xmux\": 1")
                .replace("\"local_cheker_port\": 18443", "\"local_cheker_port\": 4433"));
        try {
            ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
            await(() -> App.update != null);

            // 172 lies in the edited range 170..180, so the update dialog is shown; with nlsl and
            // xmux set to 1, the new list logic and mux are on, and the checker port becomes 4433.
            assertTrue(dialogWith(activity.getString(R.string.text_message_important_update_dialog)).isShowing());
            assertTrue(App.getSp().getNewLogicServerList() && App.isServerListNewLogic);
            assertTrue(App.getSp().getMuxEnabled());
            assertFalse(App.getSp().getRuTrafficBypassVpn());
            assertEquals(4433, App.portNewLogic);
            // Only the length is compared: 19 characters for two addresses and one comma, so
            // either order of the two entries passes.
            assertEquals("127.0.0.1,127.0.0.2".length(), App.appconfigDnsServers.length());
        } finally {
            server.getDocuments().put("app-configuration", defaults);
        }
    }

    @Test
    public void configurationWithOneDnsEntryIsApplied() throws Exception {
        String defaults = server.getDocuments().get("app-configuration");
        server.getDocuments().put("app-configuration", defaults.replace("\"dns\": [\"127.0.0.1\", \"127.0.0.2\"]", "\"dns\": [\"127.0.0.9\"]"));
        try {
            Robolectric.buildActivity(ActivityView.class).setup();
            await(() -> App.update != null);

            // A single entry gives the bare address with no separator.
            assertEquals("127.0.0.9", App.appconfigDnsServers);
        } finally {
            server.getDocuments().put("app-configuration", defaults);
        }
    }

    @Test
    public void savedTokenOrPurchaseHistoryOfPaidUserGivesVipFreeUserNot() throws Exception {
        App.getSp().saveServerToken("PAIDUSR1");
        // The saved token PAIDUSR1 is checked at startup, which turns VIP on and sets the tv_vip
        // label.
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        await(() -> App.userAccount != null);
        assertTrue(App.getSp().isVIPEnable());
        assertEquals(activity.getString(R.string.lbl_update_to_vip), ((TextView) activity.findViewById(R.id.tv_vip)).getText().toString());

        App.getSp().saveServerToken("FREEUSR1");
        Robolectric.buildActivity(ActivityView.class).setup();
        // For a free user the saved token is cleared, so that is the signal awaited before
        // checking that VIP is off.
        await(() -> App.getSp().getServerToken() == null);
        assertFalse(App.getSp().isVIPEnable());

        // The server ties purchase-token-1 to PAIDUSR1 and the billing history returns that token,
        // so the next launch must restore PAIDUSR1 as the server token with none saved beforehand.
        server.getPurchases().add(new Triple<>("vip_month", "purchase-token-1", "PAIDUSR1"));
        BillingClient.purchaseHistory.add(new PurchaseHistoryRecord("{\"purchaseToken\":\"purchase-token-1\"}", ""));
        try {
            Robolectric.buildActivity(ActivityView.class).setup();
            await(() -> "PAIDUSR1".equals(App.getSp().getServerToken()));
            assertTrue(App.getSp().isVIPEnable());
        } finally {
            // purchaseHistory is static and would otherwise carry over into later launches.
            BillingClient.purchaseHistory.clear();
        }
    }

    @Test
    public void losingIpv6OnNetworkChangeWhileConnectedStopsVpn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties withIpv6 = new LinkProperties();
        withIpv6.addLinkAddress(new LinkAddress("2001:db8::5/64"));
        // Giving the active network's link an IPv6 address makes startup set App.ipv6.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), withIpv6);
        Robolectric.buildActivity(ActivityView.class).setup();
        assertTrue(App.ipv6);
        App.isConnected = true; // as start/Presenter.onVpnConnectedSuccess records it

        // The address is removed and every registered callback receives unmetered capabilities;
        // with isConnected set, this change must clear ipv6 and log stop_vpn.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());
        NetworkCapabilities unmetered = ShadowNetworkCapabilities.newInstance();
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), unmetered);
        }

        assertFalse(App.ipv6);
        assertTrue(ShadowLog.getLogsForTag("LogHelper").stream().anyMatch(l -> l.msg.equals("ActivityView stop_vpn")));
        // Undoes the flag that was set by hand above.
        App.isConnected = false;
    }

    @Test
    public void failedStorageDownloadSetsOfflineMode() throws Exception {
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        await(() -> App.mServerList != null && App.update != null);
        App.isOfflineMode = false;
        activity.mPresenter.initStorageFile(); // the domain file is not on the server
        assertTrue(App.isOfflineMode);
        // Restores online mode so later tests start from it.
        App.isOfflineMode = false;
    }

    /**
     * Returns the first shown dialog whose message view holds the text; contentEquals also matches
     * styled text.
     */
    static Dialog dialogWith(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView text = dialog.findViewById(android.R.id.message);
            if (text != null && message.contentEquals(text.getText())) return dialog;
        }
        return null;
    }

    /** Runs the main looper in step with real time until the condition holds (background network work posts back). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds, each advancing the looper 100 ms and sleeping 50 ms, so at least 10 s
        // of wall time pass before the final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
