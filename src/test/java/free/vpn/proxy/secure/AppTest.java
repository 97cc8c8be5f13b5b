/*
 * Checks the main screen's free-time label. With the connection start set to now and a 90-minute
 * restart limit, two seconds of main-looper time must show the label with the remaining time. The
 * static App.isConnected flag is reset after each test so that it does not carry into other tests.
 */
package free.vpn.proxy.secure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import free.vpn.proxy.secure.main.ActivityView;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void disconnected() {
        App.isConnected = false;
    }

    @Test
    public void timerTickShowsFreeTimeLeftWhileConnected() {
        ActivityView activity = Robolectric.buildActivity(ActivityView.class).setup().get();
        TextView timeLeft = activity.findViewById(R.id.textView22);
        App.getSp().setTimeStartVPN(System.currentTimeMillis());
        // 90 * 60 * 1000 is 5,400,000 ms, which is 90 minutes.
        App.getSp().setTimeReStartVPN(90 * 60 * 1000);
        App.isConnected = true;

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(View.VISIBLE, timeLeft.getVisibility());
        // 90 minutes less about 2 seconds leaves 89 whole minutes, which shows as 1 h 29 min.
        assertEquals("Time to disconnect: 1 h 29 min", timeLeft.getText().toString());
    }
}
