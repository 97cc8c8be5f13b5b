/*
 * Runs the main screen of the VPN client. It holds a navigation drawer, a content area where
 * fragments are swapped in, and the Contract.View callbacks that Presenter drives. onCreate sends
 * drawer clicks to the Presenter and registers a broadcast receiver for disconnect events. It also
 * registers a default-network callback that reports metered and unmetered flips back to the
 * Presenter. Connecting starts in start_vpn, which builds the allowed-app set and asks VpnService
 * for consent; onActivityResult then resumes the start with that stored set, so start_vpn must run
 * first.
 */
package free.vpn.proxy.secure.main;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.checkbox.MaterialCheckBoxHelper;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.lanlevio.shadowsocksr.ShadowsocksRVpnConfig;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.OnVpnPermissionCancel;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.SingBoxWrapper;
import free.vpn.proxy.secure.ads.EaaAdsResponse;
import free.vpn.proxy.secure.ads.EeaHelper;
import free.vpn.proxy.secure.ads.YandexAds;
import free.vpn.proxy.secure.dialogs.DialogRate;
import free.vpn.proxy.secure.dialogs.DialogRateFeedback;
import free.vpn.proxy.secure.dialogs.RateUs;
import free.vpn.proxy.secure.dialogs.ShareInfoAboutUs;
import free.vpn.proxy.secure.main.start.FragmentView;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;
import free.vpn.proxy.secure.utils.LogHelper;
import free.vpn.proxy.secure.utils.UIHelper;

import hp.AdTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;

public class ActivityView extends AppCompatActivity implements Contract.View, View.OnClickListener {

    private static final int MSG_UPDATE_TIME = 0;
    Activity activity;
    Context context;
    public Presenter mPresenter;
    FragmentView startFragment;
    IOpenVPNServiceInternal mService;
    ProgressDialog progress;
    ProgressDialog pingProgress;
    ProgressDialog serverListProgress;
    public DrawerLayout mDrawerLayout;
    ImageView ivOpenDrawer;
    ImageView ivAvatar;
    TextView tvName;
    TextView tvEmail;
    ConstraintLayout cl;
    LinearLayout llVipAccess;
    public LinearLayout llActionBar;
    LinearLayout llOpenServersList;
    LinearLayout llVpnAppSettings;
    LinearLayout llFeedback;
    LinearLayout llShare;
    LinearLayout llUpdate;
    LinearLayout llSettings;
    TextView tvVip;
    TextView tvUpdateVIP;
    /**
     * Listens for VPN_DISCONNECT and VPN_TIME_TICK, but only a disconnect triggers any action;
     * registered in onCreate and unregistered in onDestroy.
     */
    ServiceReceiver serviceReceiver;
    public long in;
    public long out;
    LinearLayout rlOpenServersList;
    /**
     * Assigned only inside the load callback built in loadReward.
     */
    public InterstitialAd rewardedAd;
    public InterstitialAd interstitalAd1;
    public OnVpnPermissionCancel onVpnPermissionCancel;
    /**
     * Denied list passed to the last start_vpn call.
     */
    List<String> mListDeniedApp;
    /**
     * Per-app routing set built by start_vpn; onActivityResult reuses it after the consent dialog
     * returns, so it holds whatever the latest start_vpn call computed.
     */
    Set<String> mListApp;
    private boolean serviceBound;

    /**
     * Builds the per-app set from appList minus deniedAppList; a null denied list
     * keeps every app. A null appList (no saved list yet) is an empty set: every app.
     */
    public void start_vpn(ServerConfig serverConfig, List<String> appList, List<String> deniedAppList) {
        mListDeniedApp = deniedAppList;
        if (appList == null) appList = new ArrayList<>();
        // Arms the network callback so its next capability report only records a baseline instead
        // of calling onNetWorkChange.
        App.unmeteredFirst = true;
        if (appList != null) {
            Set<String> appSet = new HashSet<>();
            // Each app not in the denied list is kept, and duplicates collapse in the set: appList
            // [a, b, a, c] with denied [b] gives {a, c}.
            for (String app : appList) {
                if (deniedAppList == null) {
                    appSet.add(app);
                } else {
                    if (!deniedAppList.contains(app)) {
                        appSet.add(app);
                    }
                }


            }
            // mListApp takes the set of this call, so changed exclusions reach the next connect.
            mListApp = appSet;


            try {
                // Detect a bracketed IPv6 address in the Xray config
                Pattern p = Pattern.compile("(\\[[0-9a-fA-F]{0,4}(?::[0-9a-fA-F]{0,4}){2,7}\\])");
                // Matches a bracketed IPv6 address in full or compressed form, such as "[::1]".
                // Any exception here, such as a null config, leaves trProtocolName unchanged.
                if (p.matcher(serverConfig.getXray()).find()) {
                    App.trProtocolName = "ipv6";
                } else {
                    App.trProtocolName = "ipv4";

                }
            } catch (Exception ignored) {

            }
            // prepare returns an Intent only when the user has not yet granted VPN consent; its
            // result comes back to onActivityResult with code 1002, which finishes the connect
            // there instead of here.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 1002);
            } else {
                // The old server-list logic starts from the Xray list of App.lastServerConfig; the
                // new logic picks one endpoint from a server object.
                if (!App.getSp().getNewLogicServerList()) {
                    App.startXray(App.lastServerConfig.getXray(), mListApp);
                } else {
                    Server server = null;
                    // Without a chosen server, the first entry of App.mServerList is used.
                    if (App.currentServer == null) {
                        server = App.mServerList.get(0);
                    } else {
                        server = App.currentServer;
                    }

                    List<String> xray = server.getXray();

                    // Only the server's first Xray entry is tried on this path, whereas the
                    // consent path in onActivityResult builds an ordered list over every server.
                    String dstAdress = xray.get(0);

                    List<String> xrays = new ArrayList<>();
                    xrays.add(dstAdress);

                    // The lambda shows the connect-error dialog through runOnUiThread, so it works
                    // from whatever thread invokes it; null is its required return value.
                    App.startXray(xrays, appSet, () -> {
                        runOnUiThread(() -> {
                            UIHelper.showAlertDialog(this, R.string.lbl_connect_error_header, R.string.lbl_connect_error_text);

                        });
                        return null;
                    });


                }
            }
        }
    }

    public IOpenVPNServiceInternal getVPNService() {
        return mService;
    }

    @Override
    public void updateVipInfoInLeftMenu() {
        try {
            if (App.getSp().isVIPEnable()) {
                tvVip.setText(R.string.lbl_update_to_vip);
            } else {
                tvVip.setText(R.string.lbl_get_to_vip);
            }
        } catch (Exception ignored) {

        }

    }

    @Override
    public void showProgress(final boolean isProgress) {
        runOnUiThread(() -> {
            try {
                if (isProgress) {
                    progress = UIHelper.showProgressDialog(context);
                } else {
                    progress.dismiss();
                }
            } catch (Exception e1) {


            }
        });
    }

    @Override
    public void startFreeVPNTimer() {


    }

    private void openFeedBackDialog() {
        DialogRateFeedback dialogRateFeedback = new DialogRateFeedback();
        View.OnClickListener onClickListener = view -> {
            int tag = (int) view.getTag();
            switch (tag) {
                case 1:
                    break;
            }
        };
        dialogRateFeedback.showDialog(this, onClickListener);
    }

    /**
     * Callers pass 1, 2 or 3 for the branch they came from, and each one leads to the store page.
     */
    private void openGP(int value) {
        openGooglePlayAppForRate();
    }

    /**
     * Tries the in-app review flow first and falls back to the store page when Play services are
     * unavailable (3), the review request fails (2) or the launch fails (1).
     * App.lastCreatedActivity is cleared before launch. Three seconds after a successful launch,
     * the store page opens if that value still has fewer than 5 characters; isOpen makes sure this
     * happens only once.
     */
    private void openGoogleDialog() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            final boolean[] isOpen = {false};
            final ReviewManager reviewManager = ReviewManagerFactory.create(this);
            reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    App.lastCreatedActivity = "";

                    reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(task1 -> {
                        if (task1.isSuccessful()) {
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if ((App.lastCreatedActivity.length() < 5) && (!isOpen[0])) {
                                        isOpen[0] = true;
                                        openGP(1);
                                    }
                                }
                            }, 3000);
                        } else {
                            openGP(1);
                        }
                    });
                } else {
                    openGP(2);
                }

            });
        } else {
            openGP(3);

        }


    }

    @Override
    public void showHarasmentDialog() {
        DialogRate dialogRate = new DialogRate();
        View.OnClickListener onClickListener = view -> {
            int tag = (int) view.getTag();
            switch (tag) {
                case 1:
                    openGoogleDialog();
                    break;
                case 2:
                    openFeedBackDialog();
                    break;
            }
        };
        dialogRate.showDialog(this, onClickListener);
    }

    @Override
    public void shareInfoAboutUs() {
        ShareInfoAboutUs shareInfoAboutUs = new ShareInfoAboutUs();
        View.OnClickListener onClickListener = view -> {
            int tag = (int) view.getTag();
            switch (tag) {
                case 1:
                    openShare();
                    break;
                case 2:
                    openGooglePlayAppForRate();
                    break;
                case 3:
                    openIosLinkForView();
                    break;
            }
        };
        shareInfoAboutUs.showDialog(this, onClickListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The toolbar is shown again after any pop, because a fragment may have hidden it through
        // hideToolBar.
        llActionBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void getVipFree() {
        // Added to the back stack, so Back returns to the screen that was showing before.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new free.vpn.proxy.secure.main.referals.FragmentView()).addToBackStack("get_vip_free").commit();
    }

    @Override
    public void stop_vpn(boolean isManual) {
        LogHelper.writeLog("ActivityView stop_vpn");
        App.stopVPN();
    }

    void requestNotifyPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request. Its answer goes to onRequestPermissionsResult, not to onActivityResult,
        // even though the code is also 1002.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1002);

            }
        }
    }

    void requestScheduleExactAlarmPermission() {
        // Asked only on API 31 and newer, where SCHEDULE_EXACT_ALARM exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.SCHEDULE_EXACT_ALARM) == PackageManager.PERMISSION_GRANTED;
            if (!granted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SCHEDULE_EXACT_ALARM}, 1002);

            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MaterialCheckBoxHelper.get(this);

        setContentView(R.layout.activity_main);
        activity = this;
        // isAppRunFirst is true only when no sing-box process is running, which tells a cold start
        // apart from reopening while the tunnel is up.
        App.isAppRunFirst = (!SingBoxWrapper.INSTANCE.isSingBoxProcessRunning(ActivityView.this));

        context = this;
        mDrawerLayout = findViewById(R.id.drawer_layout);
        llVipAccess = findViewById(R.id.ll_open_vip_access);
        llOpenServersList = findViewById(R.id.ll_open_server_list);
        llOpenServersList.setOnClickListener(this);
        llVipAccess.setOnClickListener(this);
        llVpnAppSettings = findViewById(R.id.ll_tunel);
        llVpnAppSettings.setOnClickListener(this);
        llFeedback = findViewById(R.id.ll_questions);
        llShare = findViewById(R.id.ll_share);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llSettings = findViewById(R.id.ll_settings);
        llSettings.setOnClickListener(this);
        ivAvatar = findViewById(R.id.imageView2);
        tvName = findViewById(R.id.tv_name);
        tvEmail = findViewById(R.id.tv_email);
        cl = findViewById(R.id.cl_speed);
        tvVip = findViewById(R.id.tv_vip);
        tvUpdateVIP = findViewById(R.id.tv_vip);
        llActionBar = findViewById(R.id.action_bar1);
        serviceReceiver = new ServiceReceiver();

        IntentFilter filter = new IntentFilter();

        filter.addAction("VPN_DISCONNECT");
        filter.addAction("VPN_TIME_TICK");
        // The receiver is registered only on API 26 and up, and onDestroy unregisters it under the
        // same check, so the two stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        }


        ivOpenDrawer = findViewById(R.id.iv_drawer);
        // These lambdas read mPresenter at click time, so assigning it a few lines below is early
        // enough.
        ivOpenDrawer.setOnClickListener(v -> mPresenter.onOpenDrawerClick());
        rlOpenServersList = findViewById(R.id.ll_open_vpn_list);
        rlOpenServersList.setOnClickListener(v -> mPresenter.onOpenServerListClick(true));
        // The session counter grows by one on every onCreate of this activity.
        App.getSp().setCountSession(App.getSp().getCountSession() + 1);
        LogHelper.writeLog("count_session=" + App.getSp().getCountSession());
        // onViewCreated runs only after every view and listener above is bound, so the Presenter
        // can call any view method from it.
        mPresenter = new Presenter(this);
        mPresenter.onViewCreated();
        requestNotifyPermission();
        requestScheduleExactAlarmPermission();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Paired with unregisterNetworkCallback in onDestroy; the callback starts reporting as
        // soon as it is registered.
        connectivityManager.registerDefaultNetworkCallback(networkCallback);

    }

    /**
     * Last unmetered state seen, compared against each new capability report.
     */
    boolean unmeteredOld = false;
    /**
     * Registered in onCreate as the default network callback and unregistered in onDestroy.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
            super.onCapabilitiesChanged(network, capabilities);

            boolean unmetered = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            // The first report after start_vpn only stores the baseline. Later reports call
            // onNetWorkChange only when the flag flips: unmetered true followed by false triggers
            // one call, while repeated false reports trigger none.
            if (App.unmeteredFirst) {
                unmeteredOld = unmetered;
                App.unmeteredFirst = false;
            } else {
                boolean isUnmeteredChange = unmeteredOld != unmetered;
                if (isUnmeteredChange) {
                    unmeteredOld = unmetered;
                    mPresenter.onNetWorkChange();
                }
            }

        }

        @Override
        public void onLost(@NonNull Network network) {
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (Log.isLoggable("this", Log.VERBOSE)) {
            Log.v("this", "Starting and binding service");
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the Presenter refresh its state each time the screen comes back to the foreground.
        mPresenter.onResume();
    }

    @Override
    protected void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) unregisterReceiver(serviceReceiver);
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            startShadowSocks(App.lastServerConfig, mListApp);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            if (!App.getSp().getNewLogicServerList()) {
                App.startXray(App.lastServerConfig.getXray(), mListApp);
            } else {
                Server currentServer = null;
                // With auto choice on, no server is preferred and every server is interleaved on
                // equal terms.
                if (App.isAutoChooseServer) {
                    currentServer = null;
                } else {
                    currentServer = App.currentServer;
                }

                List<String> xrays = new ArrayList<>();

                // The longest Xray list sets how many index rounds the interleaving loop below
                // makes.
                int max_server_count = 0;
                for (Server s : App.mServerList) {
                    max_server_count = Math.max(max_server_count, s.getXray().size());
                }

                // The chosen server's entries go first, in their own order.
                if (currentServer != null) {
                    xrays.addAll(0, currentServer.getXray());
                }
                // The other servers' entries are then interleaved by index. Servers A [a1, a2] and
                // B [b1] with current C [c1] give [c1, a1, b1, a2]; servers with shorter lists
                // simply drop out of the later rounds.
                for (int i = 0; i < max_server_count; i++) {
                    for (Server s : App.mServerList) {

                        // The current server is recognised by its openvpn_servers_id, so its
                        // entries are not added a second time.
                        if (currentServer != null && (s.getOpenvpn_servers_id() == currentServer.getOpenvpn_servers_id())) {
                            // the current server's entries are already at the front
                        } else {
                            List<String> _xrays = s.getXray();
                            if (i < _xrays.size()) {
                                String xray_concrete = _xrays.get(i);
                                xrays.add(xray_concrete);
                            }
                        }


                    }
                }
                // The full ordered list goes to startXray together with the mListApp stored by
                // start_vpn; on failure the lambda shows the connect-error dialog on the UI
                // thread.
                App.startXray(xrays, mListApp, () -> {
                    runOnUiThread(() -> {
                        UIHelper.showAlertDialog(this, R.string.lbl_connect_error_header, R.string.lbl_connect_error_text);

                    });
                    return null;
                });

            }

        } else if (requestCode == 1001 || requestCode == 1002) {
            onVpnPermissionCancel.onPermissionCancel();

        }
    }

    void startShadowSocks(ServerConfig config, Set<String> set) {
        try {
            App.startShadowsocksR(new ShadowsocksRVpnConfig("ShadowsockR configuration", config.getHost(),
                    Integer.valueOf(1080), Integer.valueOf(config.getSs_port()), config.getSs_password(),
                    config.getSs_protocol(), "", config.getSs_obfs(), "", config.getSs_encryption_method(), "8.8.8.8",
                    "53"), set);
        } catch (Exception e) {
            UIHelper.showAlertDialog(this, R.string.lbl_connect_error_header, R.string.lbl_connect_error_text);
        }
    }

    @Override
    public void rateUs() {
        RateUs rateUs = new RateUs();
        // Any click inside RateUs reports a rating of 5 to the Presenter.
        View.OnClickListener onClickListener = view -> mPresenter.onRateWasSet(5, null);
        rateUs.showDialog(this, onClickListener);
    }

    @Override
    public void showUserInfo() {
        // Same VIP label choice as updateVipInfoInLeftMenu, posted to the UI thread so the
        // Presenter can call it from any thread.
        runOnUiThread(() -> {
            tvUpdateVIP.setText(getString(App.getSp().isVIPEnable() ? R.string.lbl_update_to_vip : R.string.lbl_get_to_vip));


        });

    }

    private class ServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Only VPN_DISCONNECT is acted on; VPN_TIME_TICK is delivered too but ignored here.
            if (intent.getAction().equals("VPN_DISCONNECT")) {
                LogHelper.writeLog("ActivityView: ServiceReceiver#onReceive#Action -> VPN_DISCONNECT");
                stop_vpn(false);

            }
        }
    }


    @Override
    public void showRateSendMessageSuccess() {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.lbl_success, Toast.LENGTH_LONG).show());
    }

    @Override
    public void showRateSendMessageFail() {
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), R.string.lbl_fail, Toast.LENGTH_LONG).show());
    }

    @Override
    public void showEnableInternetDialog() {
        // Any exception thrown while showing the dialog is swallowed.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UIHelper.showAlertDialog(context, R.string.lbl_connected_error_title, R.string.lbl_connected_error_text);
                } catch (Exception ignored) {

                }

            }
        });

    }

    @Override
    public void showDisconnectAlertDialog() {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the internet dialog above, this call has no catch, so a failure while
                // showing the dialog propagates on the UI thread.
                UIHelper.showAlertDialog(context, R.string.lbl_server_chooser, R.string.lbl_server_chooser1);

            }
        });

    }

    @Override
    public void showTunnelAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIHelper.showAlertDialog(context, R.string.split_tunneling_header, R.string.tunneling_can_only_be_managed_with_disabled_vpn);

            }
        });
    }

    @Override
    public void showGetServersListProgress(boolean isProgress) {

        runOnUiThread(() -> {
            try {

                if (isProgress) {
                    serverListProgress = UIHelper.showProgressDialog(context, R.string.lbl_get_server_list);
                } else {
                    serverListProgress.dismiss();
                }
            } catch (Exception e1) {


            }

        });
    }

    @Override
    public void onClick(View v) {

        // The drawer closes before dispatch for every click routed here; ids not listed below only
        // close the drawer.
        mDrawerLayout.closeDrawer(Gravity.START);
        switch (v.getId()) {
            case R.id.btn_auth:
                mPresenter.onAuthButtonClick();
                break;
            case R.id.ll_open_server_list:
                mPresenter.onOpenServerListClick(true);
                break;
            case R.id.ll_open_vip_access:
                mPresenter.onVIPAccessClick();
                break;
            case R.id.ll_tunel:
                mPresenter.onAppSettingsClick();
                break;
            case R.id.ll_questions:
                mPresenter.onQuestionsClick();
                break;
            case R.id.ll_share:
                mPresenter.onShareClick();
                break;
            case R.id.ll_settings:
                mPresenter.onSettingsClick();
                break;

        }
    }

    @Override
    public void hideToolBar() {
        // Reversed by showToolBar, and also by onBackPressed, which always shows the bar again.
        llActionBar.setVisibility(View.GONE);
    }

    @Override
    public void showToolBar() {
        llActionBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void openDrawer() {
        try {
            // Any failure while opening the drawer is printed and ignored.
            mDrawerLayout.openDrawer(Gravity.START);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void openMainStartFragment() {
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new FragmentView(), "main_fragment").commitAllowingStateLoss();
    }

    @Override
    public void openServerList(boolean isFree) {
        // The free flag travels to the server list as a fragment argument. The list replaces the
        // content without a back-stack entry, so Back from it is handled by the activity itself.
        Bundle bundle = new Bundle();
        bundle.putBoolean("free", isFree);
        free.vpn.proxy.secure.main.server_list.FragmentView secondFragment = new free.vpn.proxy.secure.main.server_list.FragmentView();
        secondFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, secondFragment)
                .commitAllowingStateLoss();
    }

    @Override
    public void openVIPAccess() {
        // Every drawer screen below is pushed with its own back-stack name, so Back pops it and
        // onBackPressed restores the toolbar.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new free.vpn.proxy.secure.main.vip_access.main.FragmentView()).addToBackStack("vip_access").commit();
    }

    @Override
    public void openVIPAccessRU() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new free.vpn.proxy.secure.main.vip_access_ru.main.FragmentView()).addToBackStack("vip_access_ru").commit();

    }

    @Override
    public void openQuestions() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new free.vpn.proxy.secure.main.feedback.FragmentView()).addToBackStack("vpn_question").commit();
    }

    @Override
    public void openSettings() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new free.vpn.proxy.secure.main.settings.main.FragmentView()).addToBackStack("vpn_sttings").commit();
    }

    @Override
    public void openAppSettings() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content, new free.vpn.proxy.secure.main.app_vpn.FragmentView()).addToBackStack("vpn_apps").commit();
    }

    @Override
    public void authUser() {

    }

    @Override
    public void checkUserAuth() {

    }

    @Override
    public void onAttachFragment(@NonNull Fragment fragment) {
        if (fragment instanceof FragmentView) {
            startFragment = (FragmentView) fragment;
        }
    }

    void openIosLinkForView() {
        String url = "https://apps.apple.com/ru/app/id6443951277";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void openGooglePlayAppForRate() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intentUpdate = new Intent(Intent.ACTION_VIEW, uri);
            intentUpdate.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intentUpdate);
        } catch (ActivityNotFoundException ignored) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public void openLinkInBrowser() throws JSONException {
        if (App.update.getInt("url_is_app") == 0) {
            String url = App.update.getString("url");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
        } else {

            Intent intentUpdate = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + App.update.getString("url")));
            startActivity(intentUpdate);
        }

    }

    @Override
    public void logout() {

    }

    @Override
    public void openShare() {
        try {
            // The share text joins lbl_recomendations with both store links. A chooser with an
            // empty title is always shown, and any failure is dropped silently.
            String text = getString(R.string.lbl_recomendations) + "Android:  https://play.google.com/store/apps/details?id=free.vpn.proxy.secure\n\n"
                    + "IOS:  https://apps.apple.com/ru/app/id6443951277\n\n";
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VPN");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            Intent sendIntent = Intent.createChooser(shareIntent, "");
            startActivity(sendIntent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void showUpdateDialog() throws JSONException {
        // A type of 1 picks the important-update message, and type is also passed to the dialog
        // helper. The OK button finishes this activity and then opens the update link, while
        // cancel is reported to the Presenter.
        UIHelper.showAlertDialogUpdate(this,
                App.update.getInt("type") == 1 ? getString(R.string.text_message_important_update_dialog) : getString(R.string.text_message_not_important_update_dialog), getString(R.string.text_btn_ok_update_dialog), getString(R.string.btn_cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ActivityView.this.finish();
                            openLinkInBrowser();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPresenter.onUpdateCancelClick();
                    }
                }, App.update.getInt("type"));
    }

    @Override
    public void initAds() {
        LogHelper.writeLog("AppAds: ActivityView: initAds() -> ads exist == " + (App.ads1 != null));

        // Skipped for VIP users; App.ads1 is created at most once and then reused by later
        // instances of this activity.
        if (App.getSp().isVIPEnable() == false) {
            try {


                if (App.ads1 == null) {
                    App.ads1 = new YandexAds(this);
                }


            } catch (Exception ignored) {
            }
        }

    }

    @Override
    public void initEeaAds() {
        // App.eeaHelper must already exist; a null helper throws before any consent request is
        // made.
        EeaHelper eeaHelper = App.eeaHelper;
        // The consent result decides whether the EEA ads load.
        eeaHelper.requestConsentInfoUpdate(this, new EaaAdsResponse() {
            @Override
            public void onFail() {
            }

            @Override
            public void onSuccess() {
                try {
                    mPresenter.loadEeaAds();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Override
    public void showCheckDomainError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the activity field rather than context, and any exception while showing
                    // the dialog is swallowed.
                    UIHelper.showAlertDialogAutoCancelFalse(activity, R.string.lbl_check_domain_error_title, R.string.lbl_check_domain_error_text);
                } catch (Exception ignored) {

                }

            }
        });

    }

    @Override
    public void showLocationTestMessage(String countryCode) {
        // Shows the country code with an OK button that does nothing; the dialog is built
        // directly, so this must be called on the UI thread.
        new AlertDialog.Builder(context)
                .setTitle("You are from .. ")
                .setMessage(countryCode)
                .setPositiveButton("Ok", (dialog, which) -> {
                })
                .show();
    }

    @Override
    public void showOwnAds() {
        try {
            // The banner activity opens only when App.myOwnAdsItem is set; any exception while
            // starting it is printed and ignored.
            if (App.myOwnAdsItem != null) {
                Intent bannerIntent = new Intent(this, free.vpn.proxy.secure.main.banner.ActivityView.class);
                startActivity(bannerIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadReward() {
        new AdRequest.Builder().build();
        getString(R.string.lbl_ad_key);
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                rewardedAd = interstitialAd;
                App.isLoadAdmobError1 = false;
                LogHelper.writeLog("[loadReward] success");

            }
        };
        AdTracker.track();

    }

    @Override
    public void loadRewardRU() {
    }

    @Override
    public void loadIntersital() {
        new AdRequest.Builder().build();
        getString(R.string.lbl_ad_key_1);
        new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                interstitalAd1 = interstitialAd;
                App.isLoadAdmobError2 = false;
                LogHelper.writeLog("[loadIntersital] success");

            }
        };
        AdTracker.track();

    }


    @Override
    public void loadInterstitalRU() {
    }
}
