/*
 * Robolectric tests of ActivityView's lifecycle. Each test builds the activity through setup(),
 * which drives it to the resumed state, then checks what it left behind: App's preferences, the
 * fragment manager, shown dialogs, and the shadowed ConnectivityManager and receiver registry. The
 * session count and the startup notice's choice persist across activity instances through
 * App.getSp(). Tests therefore call setup() more than once within one test to observe a later
 * launch. The find helper walks a dialog's view tree to reach its switch.
 */
package free.vpn.proxy.secure.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.util.Arrays;
import java.util.Collections;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class ActivityViewTest {

    @Test
    public void launchShowsStartScreenAndCountsSessions() {
        // By the time setup() returns, the start fragment is in main_content and one session has
        // been counted.
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content)
                instanceof free.vpn.proxy.secure.main.start.FragmentView);
        assertEquals(1, App.getSp().getCountSession());

        // A second activity in the same test shares App's preferences, so the counter moves from 1
        // to 2 rather than starting over.
        Robolectric.buildActivity(ActivityView.class).setup();
        assertEquals(2, App.getSp().getCountSession());
    }

    @Test
    public void startupNoticeShownUntilDontShowAgain() {
        Robolectric.buildActivity(ActivityView.class).setup();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();

        // A plain dismiss must not be remembered, so the second launch still shows the notice.
        Robolectric.buildActivity(ActivityView.class).setup();
        notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        Switch dontShow = find(notice.getWindow().getDecorView());
        assertNotNull(dontShow);
        // Toggling the switch is what records the choice; dismissing afterwards must keep it.
        dontShow.performClick();
        notice.dismiss();

        // Clears the dialog history so getLatestDialog can only return a dialog from the third
        // launch, not the dismissed one.
        ShadowDialog.reset();
        Robolectric.buildActivity(ActivityView.class).setup();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Both null and hidden pass, since the third launch may create no dialog at all.
        assertFalse(latest != null && latest.isShowing());
    }

    @Test
    public void destroyedActivityLeavesNoReceiverOrNetworkCallback() {
        // After destroy() the teardown has run, so neither the activity's network callback nor its
        // service receiver may still be registered.
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().destroy().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(activity.networkCallback));
        // Receivers matching VPN_DISCONNECT are checked by nested-class name suffix, since the
        // test holds no reference to the registered instance.
        for (BroadcastReceiver receiver : shadowOf(activity.getApplication()).getReceiversForIntent(new Intent("VPN_DISCONNECT"))) {
            assertFalse(receiver.getClass().getName().endsWith("$ServiceReceiver"));
        }
    }

    @Test
    public void reconnectUsesTheNewExcludedApps() {
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        ShadowVpnService.setPrepareResult(new Intent()); // consent asked: the start waits for its result
        try {
            // The first start is still waiting on consent, so the second call must replace its
            // pending app set: with a.app excluded from a.app and b.app, only b.app remains.
            activity.start_vpn(null, Arrays.asList("a.app", "b.app"), null);
            activity.start_vpn(null, Arrays.asList("a.app", "b.app"), Collections.singletonList("a.app"));
        } finally {
            ShadowVpnService.setPrepareResult(null);
            App.unmeteredFirst = false; // no network callback follows here to clear it
        }
        assertEquals(Collections.singleton("b.app"), activity.mListApp);
    }

    /**
     * Depth-first search that returns the first Switch in child order, or null when the tree holds
     * none.
     */
    static Switch find(View view) {
        if (view instanceof Switch) return (Switch) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Switch found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
