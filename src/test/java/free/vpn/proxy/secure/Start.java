package free.vpn.proxy.secure;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the program under Robolectric, its host: mvn -q test -Dtest=Start
 * (the host's part: the application first, then the launcher activity; grows with the app).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Start {

    @Test
    public void start() {
        assertNotNull(RuntimeEnvironment.getApplication());
        System.out.println("started: " + RuntimeEnvironment.getApplication().getPackageName());
    }
}
