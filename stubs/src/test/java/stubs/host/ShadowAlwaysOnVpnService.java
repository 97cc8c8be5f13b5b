// Stand-in for the system's always-on VPN / lockdown settings that VpnService.isAlwaysOn() and
// isLockdownEnabled() read from the VPN system service (absent under Robolectric); a test sets them.
package stubs.host;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowAlwaysOnVpnService extends ShadowVpnService {
    public static volatile boolean alwaysOn;
    public static volatile boolean lockdown;

    /** Keeps ShadowVpnService's consent answer (null: granted) for this subclass shadow. */
    @Implementation
    protected static Intent prepare(Context context) {
        return ShadowVpnService.prepare(context);
    }

    @Implementation
    protected boolean isAlwaysOn() {
        return alwaysOn;
    }

    @Implementation
    protected boolean isLockdownEnabled() {
        return lockdown;
    }

    @Resetter
    public static synchronized void reset() {
        ShadowVpnService.reset();
        alwaysOn = false;
        lockdown = false;
    }
}
