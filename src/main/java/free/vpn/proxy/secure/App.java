/*
 * Sets up process-wide state when the application is created and keeps it in public static fields
 * that screens read and write directly. onCreate fills in the context, preferences, process name
 * and locale, and creates the ads, EEA, domain-checking and billing helpers. It records each
 * created activity's name, initializes the VPN library with APPLICATIONS_FILTER and calls
 * SingBoxWrapper.checkRunning. It then starts a main-thread loop that calls timerTickListener once
 * every TICK_MS. The static start and stop methods pass their arguments, plus the saved RU-bypass
 * switch, straight to SingBoxWrapper.
 */
package free.vpn.proxy.secure;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import free.vpn.proxy.secure.ads.Ads;
import free.vpn.proxy.secure.ads.EeaHelper;
import free.vpn.proxy.secure.ads.OwnAds;
import free.vpn.proxy.secure.ads.ownmodel.Item;
import free.vpn.proxy.secure.ads.ownmodel.MyOwnAds;
import free.vpn.proxy.secure.api.DomainChecker;
import free.vpn.proxy.secure.main.start.FragmentView;
import free.vpn.proxy.secure.model.Account;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;
import free.vpn.proxy.secure.utils.Prefs;
import free.vpn.proxy.secure.utils.ProcessKt;
import free.vpn.proxy.secure.utils.TimerTickListener;

import com.lanlevio.basevpn.vpn.api.VpnApplicationsFilter;
import com.lanlevio.shadowsocksr.ShadowsocksRVpnConfig;
import com.lanlevio.singBox.init.InitSingBoxVpnLibKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

/**
 * The application: process-wide state of the screens (static fields) and the VPN start/stop calls.
 */
public class App extends Application {
    /**
     * Period of the main-thread tick loop started in onCreate, in milliseconds, so the listener
     * fires once a second.
     */
    static final long TICK_MS = 1000;

    public static Context appContext;
    public static Prefs sp;
    /**
     * Starts as an empty string, so it is non-null before onCreate replaces it with the current
     * process's name.
     */
    public static String processName = "";
    public static String packageName;
    public static String locale;
    public static String adsDomain;
    public static JSONObject update;
    public static String bannerImageUrl;
    public static String bannerForwardUrl;
    public static int typeTypeAdRu;
    public static int showInnerYandexAdsOnStart;
    public static int disableInnerAds;
    public static int popUpStartShow;
    public static int portNewLogic;
    public static boolean useNewLogicTestVpnServers;
    public static String appconfigDnsServers;
    public static List<Server> mServerList;
    public static Server currentServer;
    public static int currentServerId;
    public static ServerConfig lastServerConfig;
    public static Account userAccount;
    public static boolean isConnected;
    public static boolean isXRayConnected;
    public static boolean isAppRunFirst;
    public static boolean isAutoChooseServer = true;
    public static boolean isOfflineMode;
    public static boolean isRuLocation;
    public static boolean isStubByGithub;
    public static boolean isServerListNewLogic;
    public static boolean isLoadAdmobError1 = true;
    public static boolean isLoadAdmobError2 = true;
    public static boolean isShowEeaAds;
    public static boolean ipv6;
    public static boolean unmeteredFirst;
    public static String trProtocolName;
    /**
     * Set by the lifecycle callback in onCreate to the fully qualified class name of each activity
     * as it is created. It stays empty until the first one.
     */
    public static String lastCreatedActivity = "";
    public static String info;
    public static Object integrity;
    public static Ads ads1;
    public static Ads ads2;
    public static OwnAds ownAds;
    public static MyOwnAds myOwnAds;
    public static Item myOwnAdsItem;
    public static EeaHelper eeaHelper;
    public static BillingClient billingClient;
    public static DomainChecker domainChecker;
    /**
     * Called once per tick by the loop in onCreate and on demand by checkTimeLeftFreeVPN. While it
     * is null, ticks do nothing.
     */
    public static TimerTickListener timerTickListener;
    static FragmentView fragmentView;

    /** The VPN library's applications filter: the service routes the allowed apps of the last start. */
    public static final VpnApplicationsFilter APPLICATIONS_FILTER =
            new VpnApplicationsFilter.Allowed(() -> new ArrayList<>(SingBoxWrapper.INSTANCE.getAllowedPackages()));

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first so the static getAppContext works for code that runs later, such as the
        // main Repository's IPv6 scan.
        appContext = getApplicationContext();
        // sp must exist before the next line, which reads the saved server-list switch through it.
        sp = new Prefs(this);
        isServerListNewLogic = sp.getNewLogicServerList();
        processName = ProcessKt.currentProcess(this);
        packageName = getPackageName();
        locale = Locale.getDefault().toString();
        ownAds = new OwnAds();
        eeaHelper = new EeaHelper();
        domainChecker = new DomainChecker();
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((result, purchases) -> {
        }).build();
        // Only onActivityCreated does any work here. Every other callback body is empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lastCreatedActivity = activity.getClass().getName();
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Every process runs this: the main process binds the service, the VPN process builds its dependencies.
        InitSingBoxVpnLibKt.initializeSingBoxVpnLibrary(this, () -> Unit.INSTANCE, null, null, APPLICATIONS_FILTER);
        SingBoxWrapper.INSTANCE.checkRunning(this);
        Handler handler = new Handler(Looper.getMainLooper());
        // The Runnable reposts itself after each run, so ticks repeat every TICK_MS for the life
        // of the process. The first one comes TICK_MS after onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The field is read again on each tick, so setting or clearing the listener takes
                // effect on the next tick without restarting the loop.
                if (timerTickListener != null) timerTickListener.onTimerTick();
                handler.postDelayed(this, TICK_MS);
            }
        }, TICK_MS);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Prefs getSp() {
        return sp;
    }

    /**
     * The RU-bypass preference is read at call time, so a changed switch applies to the next start
     * made through here.
     */
    public static void startXray(String config, Set<String> apps) {
        SingBoxWrapper.INSTANCE.start(config, apps, sp.getRuTrafficBypassVpn());
    }

    /**
     * Multi-config variant. onAllServersBanned is passed through to SingBoxWrapper unchanged.
     */
    public static void startXray(List<String> configs, Set<String> apps, Function0<Unit> onAllServersBanned) {
        SingBoxWrapper.INSTANCE.start(configs, apps, sp.getRuTrafficBypassVpn(), onAllServersBanned);
    }

    /** The ShadowsocksR path is dead (request 1001 is never issued): nothing is started. */
    public static void startShadowsocksR(ShadowsocksRVpnConfig config, Set<String> apps) {
    }

    public static void stopVPN() {
        SingBoxWrapper.INSTANCE.stop();
    }

    /**
     * Fires one tick immediately, outside the one-second schedule. It does nothing when no
     * listener is set.
     */
    public static void checkTimeLeftFreeVPN() {
        if (timerTickListener != null) timerTickListener.onTimerTick();
    }

    public static void clearLogFiles() {
        // listFiles returns null when the log folder is missing or unreadable, and then nothing is
        // deleted. File.delete removes only files and empty folders, so a non-empty subfolder
        // stays.
        File[] files = new File(appContext.getCacheDir(), "log").listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    public static void setFragmentView(FragmentView view) {
        fragmentView = view;
    }
}
