package free.vpn.proxy.secure.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityViewTest {

    @Test
    public void launchShowsStartScreenAndCountsSessions() {
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content)
                instanceof free.vpn.proxy.secure.main.start.FragmentView);
        assertEquals(1, App.getSp().getCountSession());

        Robolectric.buildActivity(ActivityView.class).setup();
        assertEquals(2, App.getSp().getCountSession());
    }

    @Test
    public void startupNoticeShownUntilDontShowAgain() {
        Robolectric.buildActivity(ActivityView.class).setup();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.dismiss();

        Robolectric.buildActivity(ActivityView.class).setup();
        notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        Switch dontShow = find(notice.getWindow().getDecorView());
        assertNotNull(dontShow);
        dontShow.performClick();
        notice.dismiss();

        ShadowDialog.reset();
        Robolectric.buildActivity(ActivityView.class).setup();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse(latest != null && latest.isShowing());
    }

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
