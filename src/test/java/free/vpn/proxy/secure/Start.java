package free.vpn.proxy.secure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import free.vpn.proxy.secure.main.ActivityView;
import host.ApiServer;
import host.AppSigning;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;
import stubs.host.ShadowAlwaysOnVpnService;
import stubs.host.ShadowLinuxDup;
import stubs.host.ShadowLocalServerSocket;
import stubs.host.ShadowLocalSocket;
import stubs.host.ShadowNativeSharedCounter;
import stubs.host.ShadowVpnServiceBuilder;
import stubs.host.VpnProcessHost;

/**
 * Starts the program under Robolectric, its host: mvn -q test -Dtest=Start. The host's part: the
 * replacement API server, then the launcher activity as Android starts it (the Application first), the
 * main looper run, the VPN process and its service when the app starts it, screenshots under
 * target/screenshots and the app's log lines in target/app.log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {
        ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowLinuxDup.class, ShadowVpnServiceBuilder.class,
        ShadowAlwaysOnVpnService.class, ShadowNativeSharedCounter.class, ShadowNativeSharedCounter.ShadowSharedCounterFactory.class})
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which trusts the test CA of the replacement server
public class Start {
    // Shared by the class; its request log is written to app.log at the end.
    static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void start() throws Exception {
        AppSigning.sign(App.getAppContext());
        ActivityController<ActivityView> controller = Robolectric.buildActivity(ActivityView.class).setup();
        ActivityView activity = controller.get();
        // 3 s for the Application and the launcher's first work, such as the notice dialog.
        run(Duration.ofSeconds(3));

        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice may not appear; it is captured and dismissed only when it is shown.
        if (notice != null && notice.isShowing()) {
            screenshot(notice.getWindow().getDecorView(), "notice");
            notice.dismiss();
        }
        // as a user does during the launch animation: Servers, then the first server of the replacement server's list
        activity.findViewById(R.id.ll_open_vpn_list).performClick();
        run(Duration.ofSeconds(2));
        screenshot(activity.getWindow().getDecorView(), "servers");
        ListView servers = activity.findViewById(R.id.lv_servers);
        // getChildAt counts header views, so the first server row comes after them.
        servers.getChildAt(servers.getHeaderViewsCount()).performClick();
        run(Duration.ofSeconds(16)); // the launch dot animation (15.3 s)
        screenshot(activity.getWindow().getDecorView(), "main");

        // false means no animation, so one second is enough before the screenshot.
        activity.mDrawerLayout.openDrawer(Gravity.START, false);
        run(Duration.ofSeconds(1));
        screenshot(activity.getWindow().getDecorView(), "drawer");
        activity.mDrawerLayout.closeDrawer(Gravity.START, false);

        // tap start, give the VPN consent, and the connected screen; tap again and confirm to disconnect
        VpnProcessHost.start();
        activity.findViewById(R.id.cl_start_stop_btn).performClick();
        run(Duration.ofSeconds(1));
        // The app asks for consent through an activity for result, which is answered by hand with
        // RESULT_OK.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A null prepare result means consent is granted from here on.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        VpnProcessHost.pump(1200, () -> App.isConnected);
        screenshot(activity.getWindow().getDecorView(), "connected");
        activity.findViewById(R.id.cl_start_stop_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VpnProcessHost.pump(1200, () -> !App.isConnected);
        screenshot(activity.getWindow().getDecorView(), "disconnected");

        // app.log sits one level above the screenshot folder.
        File log = new File(System.getProperty("screenshots.dir", "target/screenshots"), "../app.log");
        try (PrintWriter out = new PrintWriter(log)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) out.println(item.type + " " + item.tag + ": " + item.msg);
            for (String request : server.getRequests()) out.println("api-server: " + request);
        }
        System.out.println("log: " + log.getCanonicalPath());
        // The activity is torn down before the VPN host is stopped.
        controller.pause().stop().destroy();
        VpnProcessHost.stop();
    }

    /** Runs the main looper for the given time, in step with real time (background work such as network posts back). */
    static void run(Duration time) throws InterruptedException {
        // Works in 100 ms steps, each advancing the looper clock and sleeping as long in real
        // time: 3 s is 30 steps, and 150 ms rounds up to 2 steps.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Draws a view into a bitmap (needs @GraphicsMode(NATIVE)) and writes it as PNG. */
    static File screenshot(View view, String name) throws Exception {
        // createBitmap throws on a width or height of 0, which a view has before layout, so only
        // laid-out views can be captured.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        // mkdirs returns false when the folder already exists, and its result is not needed.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless; the quality of 100 is ignored for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file + " (" + view.getWidth() + "x" + view.getHeight() + ")");
        // A file under 1000 bytes is taken as a failed or blank draw.
        assertTrue(file.length() > 1000);
        return file;
    }
}
