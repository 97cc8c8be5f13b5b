/*
 * Runs the main connect screen and acts as the view side of the presenter contract: it turns
 * button taps, VPN permission results and ad callbacks into presenter calls, and the presenter
 * calls back into its show, hide and ad methods. Connection events from the SingBox listener and
 * from updateState are packed into a Message with a state string and a level string. One Handler
 * then updates the UI, the counters and the presenter. A 90-second CountDownTimer, started on
 * connect, reports failure unless a "Connected" state cancels it first. State is shared through
 * the static fields mContext and tvTimeToDisconnect and App's static flags, and onCreateView must
 * run before any other method because it binds every view and builds the presenter.
 */
package free.vpn.proxy.secure.main.start;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.SingBoxWrapper;
import free.vpn.proxy.secure.XrayConnectionStatus;
import free.vpn.proxy.secure.ads.Ads;
import free.vpn.proxy.secure.ads.AdsInnerResultListener;
import free.vpn.proxy.secure.ads.AdsRewardResultListener;
import free.vpn.proxy.secure.ads.YandexAds;
import free.vpn.proxy.secure.main.ActivityView;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;
import free.vpn.proxy.secure.utils.CountryImageUtils;
import free.vpn.proxy.secure.utils.LogHelper;
import free.vpn.proxy.secure.utils.ManagerNotifications;
import free.vpn.proxy.secure.utils.TimerTickListener;
import free.vpn.proxy.secure.utils.UIHelper;
import free.vpn.proxy.secure.utils.Utils;

import hp.hYQtl;

import java.util.Date;
import java.util.List;

public class FragmentView extends Fragment implements Contract.View {
    //dot indicator
    ConstraintLayout dotIndicator;
    TextView dotIndicatorText;
    View d1, d2, d3, d4, d5;
    ConstraintLayout clSpeed, clStartStopBtn, clMainBg, clServerName, clPing;
    ImageView  ivLogo;
    TextView tvIPLabelTop;
    TextView tvConnectionStatusTop;
    TextView tvOn, tvOff;
    View view;
    ImageView ivConnectionStatus;
    public Contract.Presenter mPresenter;
    ProgressBar pb;
    /**
     * Static, so each new onCreateView overwrites it and every instance writes to the newest
     * fragment's label.
     */
    static TextView tvTimeToDisconnect;
    /**
     * Static host activity used by updateTimeToDisconnect, setStatusDisconnect and
     * showVpnConfigError in place of getActivity(); it is set in onCreateView.
     */
    static Activity mContext;
    TextView tvConnectionStatusBottom;
    TextView tvPingTime;
    long time = 0;

    /**
     * Tapping the positive button sends "ok" and false to the host activity's presenter, and does
     * nothing if the host is not an ActivityView; the negative button only closes the dialog.
     */
    private void showAllServersBlockedDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(getResources().getString(R.string.all_servers_blocked_title))
                .setPositiveButton(R.string.all_servers_blocked_action, (dialogInterface, i) -> {
                            LogHelper.writeLog("FragmentView: blocked all servers AlertDialog -> yes");
                            Activity activity = getActivity();
                            if(activity instanceof ActivityView) {
                                ((ActivityView)activity).mPresenter.onCheckDomainResultDoneFirst("ok", false);
                            }
                        }
                )
                .setNegativeButton(R.string.lbl_no, (dialogInterface, i) -> {
                            dialogInterface.dismiss();
                        }
                ).show();
    }

    /**
     * Put into App.timerTickListener by onCreateView, so each tick from App's timer refreshes the
     * remaining-time label.
     */
    TimerTickListener timerTickListener = new TimerTickListener() {
        @Override
        public void onTimerTick() {
            updateTimeToDisconnect();
        }
    };

    boolean isFirstResume = true;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_main_start, container, false);
        // Registers this instance with App before the views are bound.
        App.setFragmentView(this);
        mContext = getActivity();
        // Each new view creation replaces the listener, so ticks always reach the newest fragment.
        App.timerTickListener = timerTickListener;


        d1 = view.findViewById(R.id.v_d1);
        d2 = view.findViewById(R.id.v_d2);
        d3 = view.findViewById(R.id.v_d3);
        d4 = view.findViewById(R.id.v_d4);
        d5 = view.findViewById(R.id.v_d5);

        dotIndicator = view.findViewById(R.id.cl_dotIndicator);
        dotIndicatorText = view.findViewById(R.id.tv_dot_text);
        tvTimeToDisconnect = view.findViewById(R.id.textView22);
        clSpeed = view.findViewById(R.id.cl_speed);
        tvConnectionStatusBottom = view.findViewById(R.id.textView24);
        tvConnectionStatusTop = view.findViewById(R.id.textView10);
        tvIPLabelTop = view.findViewById(R.id.textView13);
        clStartStopBtn = view.findViewById(R.id.cl_start_stop_btn);
        // The same listener instance is later detached and reattached by enableStartStopButton to
        // lock or unlock the button.
        clStartStopBtn.setOnClickListener(onClickListener);
        clMainBg = view.findViewById(R.id.cl_fragment_start_bg);
        clPing = view.findViewById(R.id.constraintLayout5);
        clServerName = view.findViewById(R.id.cl_name_server_and_logo);
        ivLogo = view.findViewById(R.id.iv_start_logo);
        ivConnectionStatus = view.findViewById(R.id.imageView19);
        tvOn = view.findViewById(R.id.textView25);
        tvOff = view.findViewById(R.id.textView26);
        pb= view.findViewById(R.id.progressBar);
        tvPingTime = view.findViewById(R.id.tv_ping_time);




        // The presenter is built only after every view field is bound, so view methods it calls
        // from onViewCreated find their fields set.
        mPresenter = new Presenter(this, getActivity());
        mPresenter.onViewCreated();

        ((ActivityView)getActivity()).onVpnPermissionCancel = () -> {
            LogHelper.writeLog("FragmentView: onVpnPermissionCancel()");
            mPresenter.onVpnConnectedFail("");
        };

        ConstraintLayout clFree = view.findViewById(R.id.cl_vip_free);
        // The free-VIP banner shows only while VIP is not enabled.
        clFree.setVisibility(App.getSp().isVIPEnable()? View.GONE: View.VISIBLE);
        clFree.setOnClickListener(view -> {
            // Exceptions are swallowed, so a tap while detached from the activity does nothing.
            try {
                ((ActivityView)requireActivity()).getVipFree();
            } catch (Exception e) {
                // ignore
            }
        });

        // The SingBox callbacks do not touch views. They post to handlerUpdateConnectionState,
        // which runs on the looper of the thread that built the fragment.
        SingBoxWrapper.INSTANCE.setConnectionStatus(new XrayConnectionStatus() {
            @Override
            public void onConnected() {
                LogHelper.writeLog("onConnected");
                App.isXRayConnected = true;
                Message m = new Message();
                Bundle b = new Bundle();
                b.putString("data", "Connected");
                // The level is always "RUNNING" here, so the handler matches this event only by
                // its "Connected" state text.
                b.putString("data2", "RUNNING");
                m.setData(b);
                handlerUpdateConnectionState.sendMessage(m);
            }

            @Override
            public void onDisconnected() {
                LogHelper.writeLog("onDisconected");
                App.isXRayConnected = false;
                Message m = new Message();
                Bundle b = new Bundle();
                // "Not running" sends the handler into its disconnect branch whatever the level
                // says.
                b.putString("data", "Not running");
                b.putString("data2", "RUNNING");
                m.setData(b);
                handlerUpdateConnectionState.sendMessage(m);
            }
        });
        Log.d("VPN", "OnCreateView");
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1022 is the request code prepareVPN uses for the system consent screen; a cancelled or
        // other result is ignored here.
        if (requestCode== 1022 && resultCode== Activity.RESULT_OK){
            mPresenter.onVpnPermissionSuccessDone();
            try {
                // Sleeps one second on the calling thread after the presenter has been told, and
                // ignores interruption.
                Thread.sleep(1000);
            }catch (java.lang.InterruptedException e){

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void addByteCounterListener() {
        // After this call each OpenVPN byte-count update runs byteCountListener, which refreshes
        // the countdown while connected.
        VpnStatus.addByteCountListener(byteCountListener);
    }

    @Override
    public void cancelTimer() {
        try {
            // The timer is created when the field is set up, so this is only a guard; cancelling a
            // timer that never started has no effect.
            countDownTimer.cancel();
        }catch (Exception ex){

        }
    }

    @Override
    public void enableStartStopButton(boolean isEnable) {
        // Disabling sets a null listener, so the button stays visible but ignores taps.
        if(isEnable)
            clStartStopBtn.setOnClickListener(onClickListener);
        else
            clStartStopBtn.setOnClickListener(null);
    }

    @Override
    public void freezeUi(Runnable r) {
        // Runs r on the main thread after a fixed 4000 ms delay. The progress bar is shown during
        // the delay and hidden right after r.
        showPB(true);
        // Calling freezeUi again within 4000 ms schedules a second run, and the first callback
        // hides the bar while the second delay is still pending.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                r.run();
                showPB(false);
            }
        }, 4000);
    }

    public Contract.Presenter getPresenter() {
        return mPresenter;
    }

    @Override
    public void hideDotIndicator() {

        dotIndicator.setVisibility(View.GONE);
    }

    @Override
    public void invalidateServerInfo(Server server) {
        // Any failure here is swallowed, which can leave the visibility changes half applied.
        try {
            tvTimeToDisconnect.setVisibility(View.GONE);
            // With no server the app logo takes the server block's place. INVISIBLE keeps the
            // layout space, so the screen does not reflow.
            this.ivLogo.setVisibility(server == null ? View.VISIBLE : View.INVISIBLE);
            this.clServerName.setVisibility(server != null ? View.VISIBLE : View.INVISIBLE);
            this.tvConnectionStatusTop.setVisibility(server != null ? View.VISIBLE : View.INVISIBLE);
            this.tvConnectionStatusBottom.setVisibility(View.VISIBLE);
            if (server != null) {
                try {
                    // In auto-choose mode the bottom text is left as it is, and setBottomStatus
                    // supplies the auto variant.
                    if(!App.isAutoChooseServer)
                        this.tvConnectionStatusBottom.setText(getActivity().getResources().getString(R.string.lbl_push_to_connect));
                }catch (Exception e){

                }

                try {

                    ImageView ivServerLogo = this.clServerName.findViewById(R.id.imageView17);
                    ivServerLogo.setVisibility(View.VISIBLE);
                    // The flag is looked up by the server's country; a null drawable leaves the
                    // previous image in place.
                    Drawable d = CountryImageUtils.INSTANCE.findDrawableByCountry(FragmentView.mContext, server.getCountry());
                    if(d != null)
                        ivServerLogo.setImageDrawable(d);
                } catch (Exception e) {
                    // ignore
                }

                TextView tvServerName = this.clServerName.findViewById(R.id.textView131);
                tvServerName.setText(server.getTitle());
                // With false, showBottomStatus still picks the connected look only if
                // App.isConnected is true.
                showBottomStatus(false);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void loadIntersital() {
        // Forwards with no gating; loadInterstital below adds the VIP and locale checks.
        try {
            ((ActivityView)getActivity()).loadIntersital();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void loadInterstital() {
        try {
            // Loads only for non-VIP users outside the Russian locale; the RU path uses
            // loadInterstitalRU.
            if(!App.getSp().isVIPEnable() && !Utils.isRuLocale()) {
                ((ActivityView) getActivity()).loadIntersital();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void loadInterstitalRU(){
        try {
            ((ActivityView)getActivity()).loadInterstitalRU();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void loadReward() {
        try {
            ((ActivityView)getActivity()).loadReward();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void loadRewardRU(){
        try {
            ((ActivityView)getActivity()).loadRewardRU();
        } catch (Exception e) {
            // ignore
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Passed to the RU ad objects by showRewardedRUAd, so their reward events reach the presenter.
     */
    AdsRewardResultListener adsRewardResultListener = new AdsRewardResultListener() {
        @Override
        public void onRewarded() {
            // onDismiss also calls onRewardedReward, so a dismissal after a reward reports the
            // reward to the presenter twice.
            mPresenter.onRewardedReward();
            LogHelper.writeLog("loadRewardRU onReward");
        }

        @Override
        public void onErrorLoadReward() {

        }

        @Override
        public void onDismiss(boolean isRewarded) {
            // isRewarded is not read: every dismissal credits the reward and finishes the rewarded
            // flow, including the direct onDismiss(false) calls made when no ad can be shown.
            mPresenter.onRewardedReward();
            mPresenter.onRewardedShowedFinish();
            mPresenter.onRewardedShowed();
            LogHelper.writeLog("loadRewardRU onDismiss");
        }

        @Override
        public void onShown() {
            try{
                mPresenter.onAdsShown();
            }catch (Exception e){

            }
        }
    };

    /**
     * Used by the RU interstitial path before a disconnect. Both dismissal and load failure stop
     * the VPN, so the disconnect goes ahead whether or not the ad appears.
     */
    AdsInnerResultListener adsInnerResultListener = new AdsInnerResultListener() {
        @Override
        public void onDismiss() {
            stopVpn(true);
        }

        @Override
        public void onRewarded() {
        }

        @Override
        public void onErrorLoadInternal() {
            stopVpn(true);
        }
    };

    /**
     * Both counters are reset to zero when a "Connected" state arrives.
     */
    int countAttemptConnect = 0;
    int countAttemptReconnect = 0;
    boolean isExiting = false;

    @Override
    public void openVPN(ServerConfig config, List<String> appListWithVPN, List<String> appListWithOutVPN) {
        ((ActivityView)getActivity()).start_vpn(config,appListWithVPN, appListWithOutVPN);
    }

    @Override
    public void prepareVPN(){
        // VpnService.prepare returns null when the app already holds VPN consent, so the presenter
        // hears of success at once. Otherwise the system consent screen's result comes back
        // through onActivityResult with code 1022.
        Intent intent= VpnService.prepare(getActivity());
        if (intent != null){
            startActivityForResult(intent, 1022);
        } else {
            mPresenter.onVpnPermissionSuccessDone();
        }
    }

    @Override
    public void rateUs() {
        try {
            ((ActivityView)getActivity()).rateUs();
        } catch (Exception e) {
            // ignore
        }
    }

    int delay = 5;
    @Override
    public void setBottomStatus() {
        try {
            // Posted to the UI thread so it can be called from any thread; if the fragment is
            // detached, getActivity() is null and the exception is swallowed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(App.isAutoChooseServer)
                            tvConnectionStatusBottom.setText(getResources().getString(R.string.lbl_push_to_connect_auto));
                        else
                            tvConnectionStatusBottom.setText(getResources().getString(R.string.lbl_push_to_connect));
                    }catch (Exception e){

                    }
                }
            });

        }catch (Exception e){

        }
    }

    @Override
    public void setStatusDisconnect(){
        // Uses the static mContext and runs on the caller's thread; showBottomStatus calls it from
        // inside its own UI-thread runnable.
        try {
            if(App.isAutoChooseServer) {
                tvConnectionStatusBottom.setText(mContext.getResources().getString(R.string.lbl_push_to_connect_auto));
            }else {
                tvConnectionStatusBottom.setText(mContext.getResources().getString(R.string.lbl_push_to_connect));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void setStatusPBLoadAds(){
        tvConnectionStatusBottom.setText(R.string.lbl_ads_loading);
    }

    /**
     * This is the single place where connection states change the UI. While the dot indicator is
     * visible, every message is dropped, so state changes that arrive during that phase are lost
     * and not replayed.
     */
    Handler handlerUpdateConnectionState = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(dotIndicator.getVisibility() == View.VISIBLE){
                return false;
            }
            String state = msg.getData().getString("data");
            String level = msg.getData().getString("data2");
            LogHelper.writeLog("state=" + state + "level=" + level);
            // This default text is set first; the branches below overwrite it when they match.
            tvConnectionStatusBottom.setText(R.string.lbl_conntect_to_server);
            // States are compared as exact strings. updateState sends the localized text of a
            // resource, so a branch matches only if that text equals the literal.
            if(state.equals("try again and choose ok to permission")){
                showBottomStatus(false);
                showPB(false);
                showHideStartStopButton(true);
                enableStartStopButton(true);
                tvConnectionStatusBottom.setText(R.string.lbl_push_to_connect);
                Toast.makeText(getContext(), getString(R.string.lbl_vpn_access), Toast.LENGTH_LONG).show();
            } else {
                // Marks the connection as live, cancels the 90-second watchdog and stamps the
                // connect time that the disconnect branch later adds to the stored domain time.
                if (state.equals("Connected")) {
                    countAttemptConnect = 0;
                    countAttemptReconnect = 0;
                    App.isConnected = true;
                    mPresenter.onVpnConnectedSuccess();
                    countDownTimer.cancel();

                    App.getSp().setAdditionalDomainTimeCounter(System.currentTimeMillis());
                } else if (state.equals("Not running") || level.equals("LEVEL_NOTCONNECTED")) {
                    try {
                        LogHelper.writeLog("handlerUpdateConnectionState Not running");
                        tvConnectionStatusBottom.setText(getContext().getResources().getString(R.string.lbl_push_to_connect));
                        LogHelper.writeLog("handlerUpdateConnectionState Not running stop vpn");
                    }catch (Exception e){

                    }
                    try {
                        countDownTimer.cancel();
                        showHideStartStopButton(true);
                        showPB(false);
                        enableStartStopButton(true);
                        mPresenter.onVpnConnectedFail("");
                        App.isConnected = false;
                        tvTimeToDisconnect.setVisibility(View.GONE);
                        // Adds this session's length to the stored total. For example, a stored 15
                        // min plus a 20 min session gives 35 min, which is over 1000*60*30 ms, so
                        // the host presenter fetches the domain.
                        long timeConnected = App.getSp().getAdditionalDomainTimeCounter();
                        if(timeConnected != 0) {
                            long delta = System.currentTimeMillis() - timeConnected;
                            delta += App.getSp().getAdditionalDomainTime();
                            App.getSp().setAdditionalDomainTime(delta);
                            // refresh the domain after 30 minutes of accumulated connection time
                            if(delta > 1000*60*30) {
                                ((ActivityView)getActivity()).mPresenter.fetchDomain();
                            }
                            // Resetting the start stamp means a repeated "Not running" message
                            // adds nothing a second time.
                            App.getSp().setAdditionalDomainTimeCounter(0);
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else if (state.equals("Authentication failed")) {
                    LogHelper.writeLog("handlerUpdateConnectionState Authentication failed");
                }
            }
            return false;
        }
    });

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_gauth) {
                ((ActivityView)getActivity()).authUser();
            } else if (id == R.id.cl_start_stop_btn) {
                // App.isConnected alone decides whether the tap connects or disconnects.
                if(!App.isConnected) {
                    LogHelper.writeLog("Нажата кнопка подключить ВПН...");
                    mPresenter.onBtnConnectClick();
                    // The presenter hears of the click first. With no network the watchdog is not
                    // started and the status text is left unchanged.
                    if(!Utils.isNetworkConnected())
                        return;
                    // The watchdog runs until the handler's "Connected" branch or its "Not
                    // running" branch cancels it.
                    countDownTimer.start();
                    tvConnectionStatusBottom.setText(R.string.lbl_conntect_to_server);
                }
                else {
                    LogHelper.writeLog("Нажата кнопка отключить ВПН...");
                    mPresenter.onBtnDisconnectClick();
                }
            }
        }
    };

    /**
     * Runs for 90*1000 = 90000 ms. The 1000 ms ticks are ignored, and only onFinish acts.
     */
    CountDownTimer countDownTimer = new CountDownTimer(90*1000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // If a connection came up before the 90 s ran out, finishing does nothing.
            if(!App.isConnected) {
                mPresenter.onVpnConnectedFail("");
                countDownTimer.cancel();
                // Resets the bottom text, switches to the disconnected look and then shows the
                // connect-error dialog.
                setBottomStatus();
                showBottomStatus(true);
                showConnectError();
                LogHelper.writeLog("StartTimer finish");
            }
        }
    };

    VpnStatus.ByteCountListener byteCountListener = new VpnStatus.ByteCountListener(){
        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {
            // Byte counts are not read; each traffic update serves only to trigger a countdown
            // refresh while connected.
            if(App.isConnected)
                updateTimeToDisconnect();
        }
    };


    public void updateTimeToDisconnect() {
        try{
            // Uses the static mContext, so refreshes driven by the timer or by byte counts still
            // reach the last attached activity.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                   // VIP users never see the countdown or get the forced disconnect.
                   if(!App.getSp().isVIPEnable() && App.isConnected) {
                       tvTimeToDisconnect.setVisibility(View.VISIBLE);
                       tvTimeToDisconnect.setText(String.format(mContext.getString(R.string.lbl_start_time_to_disconnect), Utils.getTimeToDisconnect(mContext.getString(R.string.lbl_time_to_disconnect))));

                       // A negative remaining time means the free period is over, so the presenter
                       // disconnects with false (the dialog path passes true).
                       if(Utils.getTimeToLong() < 0) {
                           LogHelper.writeLog("FragmentView: updateTimeToDisconnect() -> getTimeToLong()");
                           mPresenter.onDialogDisconnectClick(false);
                           // The notification is sent only for Russian-language users. Its id
                           // 123457 differs from the 123 used by showPushLostConnection, so one
                           // does not replace the other.
                           if(Utils.isRuLanguage()) {
                               NotificationManager notificationManager =
                                       (NotificationManager) App.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                               notificationManager.notify(123457, ManagerNotifications.getVPNNotification(App.appContext, null, "VPN отключен", "Переподключитесь пожалуйста!"));
                           }
                       }
                   }
                }
            });
        }catch (Exception ex){

        }
    }


    @Override
    public void showBottomStatus(boolean isDisconnect){
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isDisconnect forces the disconnected look even while App.isConnected is
                    // still true, which is how stopVpn updates the screen before the state flag
                    // changes.
                    if(App.isConnected  && !isDisconnect) {
                        tvIPLabelTop.setText(getString(R.string.lbl_your_ip));
                        tvConnectionStatusTop.setText(getString(R.string.lbl_your_current_connection));
                        clStartStopBtn.setVisibility(View.VISIBLE);
                        ivConnectionStatus.setImageResource(R.drawable.ic_green_on_vpn);
                        tvOn.setTextColor(getContext().getResources().getColor(R.color.black));
                        tvOff.setTextColor(getContext().getResources().getColor(R.color.black_30));
                        tvConnectionStatusBottom.setText(R.string.lbl_connected);
                        clMainBg.setBackgroundResource(R.drawable.gradient_background_connected);
                    }
                    else {
                        tvTimeToDisconnect.setVisibility(View.GONE);
                        tvIPLabelTop.setText(getString(R.string.lbl_servers_ip));
                        tvConnectionStatusTop.setText(getString(R.string.lbl_server_configuration));
                        ivConnectionStatus.setImageResource(R.drawable.ic_off_vpn);
                        tvOn.setTextColor(getContext().getResources().getColor(R.color.black_30));
                        tvOff.setTextColor(getContext().getResources().getColor(R.color.black));
                        // The background depends on auto-choose mode; setStatusDisconnect then
                        // sets the matching bottom text.
                        clMainBg.setBackgroundResource(App.isAutoChooseServer? R.drawable.gradient_background : R.drawable.gradient_background_ready);
                        setStatusDisconnect();
                    }
                }
            });
        }catch (Exception ex){

        }
    }

    @Override
    public void showConnectError() {
        try{
            // Posted to the UI thread; if the fragment is detached, the exception is swallowed and
            // no dialog appears.
            getActivity().runOnUiThread(() -> {

                UIHelper.showAlertDialog(getContext(), R.string.lbl_connect_error_header, R.string.lbl_connect_error_text);
            });
        }catch (Exception e){

        }

    }

    @Override
    public void showDialogDisconnect() {
        new AlertDialog.Builder(getContext())

                .setMessage(getResources().getString(R.string.lbl_disconnect))
                .setPositiveButton(R.string.lbl_yes, (dialogInterface, i) -> {
                    LogHelper.writeLog("FragmentView: AlertDialog -> disconnect yes");
                    // true marks a disconnect the user confirmed; updateTimeToDisconnect passes
                    // false for an expired free period.
                    mPresenter.onDialogDisconnectClick(true);
                    }
                )
                .setNegativeButton(R.string.lbl_no, (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    }
                ).show();
    }

    @Override
    public void showDotIndicator(boolean isChecking) {
        // isChecking picks between the two indicator captions; the handler ignores connection
        // states while this indicator is visible.
        this.dotIndicatorText.setText(isChecking ? R.string.lbl_main_dot_indicator_text : R.string.lbl_main_dot_indicator_text1);
        this.dotIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEnableInternetDialog() {
        UIHelper.showAlertDialog(getContext(), R.string.lbl_connected_error_title, R.string.lbl_connected_error_text);
    }

    @Override
    public void showHarasmentDialog() {
        try {
            ((ActivityView) getActivity()).showHarasmentDialog();
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void showHideStartStopButton(boolean isShowing){
        // INVISIBLE, not GONE, keeps the button's space in the layout.
        this.clStartStopBtn.setVisibility(isShowing ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showInterstitalAd() {
        try {
            // If inner ads are disabled or the user is VIP, nothing happens and the presenter is
            // not told.
            if(App.disableInnerAds==0 && !App.getSp().isVIPEnable()) {
                // When an interstitial is loaded, only its callback is set here, and dismissing it
                // stops the VPN through App.stopVPN. With no loaded ad the presenter is told the
                // load failed.
                if (((ActivityView) requireActivity()).interstitalAd1 != null) {
                    hYQtl.a();
                    ((ActivityView) getActivity()).interstitalAd1.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            super.onAdDismissedFullScreenContent();
                            LogHelper.writeLog("FragmentView onAdDismissedFullScreenContent stopVPN");
                            App.stopVPN();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {

                        }

                        @Override
                        public void onAdImpression() {

                        }

                        @Override
                        public void onAdClicked() {

                        }
                    });
                } else {
                    mPresenter.onInterstiticalLoadFail();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void showInterstitalRu() {
        // Every branch that shows no ad calls adsInnerResultListener.onDismiss directly, so the
        // VPN stops with or without an ad.
        if(!App.getSp().isVIPEnable()) {
            if(App.ads1 != null)
                App.ads1.setInnerListener(adsInnerResultListener);
            // With ad type 1 the ad is shown whenever ads1 exists; with other types it is shown
            // only if getErrorInner1() reports no error.
            if (App.typeTypeAdRu == 1) {
                if (App.ads1 != null) {
                    // ads1 is cast to YandexAds before showInternal is called.
                    YandexAds yandexAds = (YandexAds) App.ads1;
                    yandexAds.showInternal();
                } else
                    adsInnerResultListener.onDismiss();
            } else {
                if (App.ads1 != null && !((YandexAds) App.ads1).getErrorInner1()) {
                    YandexAds yandexAds = (YandexAds) App.ads1;
                    yandexAds.showInternal();
                } else
                    adsInnerResultListener.onDismiss();
            }
        }
        else
            adsInnerResultListener.onDismiss();
    }

    @Override
    public void showPB(boolean isShowing) {
        this.pb.setVisibility(isShowing ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void showPushLostConnection() {
        // Id 123 means a later lost-connection notice replaces an earlier one.
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = ManagerNotifications.createNotification("VPN", getString(R.string.lbl_connection_lost), getContext());
        notificationManager.notify(123, notification);
    }

    @Override
    public void showRewardedAd() {
        try {
            // A missing rewarded ad is reported through onRewardLoadFail; when one exists, only
            // its callback is set here.
            if (((ActivityView) getActivity()).rewardedAd != null) {
                hYQtl.a();
                ((ActivityView) getActivity()).rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent();
                        // Dismissal finishes the rewarded flow; onAdShowedFullScreenContent
                        // records the time the ad was shown.
                        mPresenter.onRewardedShowedFinish();
                        mPresenter.onRewardedShowed();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        App.getSp().setTimeLastShownAds(new Date().getTime());
                    }

                    @Override
                    public void onAdImpression() {

                    }

                    @Override
                    public void onAdClicked() {

                    }
                });
            } else {
                mPresenter.onRewardLoadFail();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void showRewardedError() {
        UIHelper.showAlertDialog(getContext(), R.string.lbl_rewarded_error_title, R.string.lbl_rewarded_error_text);
    }

    @Override
    public void showRewardedRUAd() {
        // VIP users skip straight to onDismiss(false), which still credits the reward through
        // onRewardedReward.
        if(!App.getSp().isVIPEnable()) {
            if(App.ads1 != null)
                App.ads1.setRewardListener(adsRewardResultListener);

            if(App.ads2 != null)
                App.ads2.setRewardListener(adsRewardResultListener);

            LogHelper.writeLog("[showRewardedRUAd] App.typeTypeAdRu"+App.typeTypeAdRu);
            if (App.typeTypeAdRu == 1) {
                // Either of the two reward slots loading without error is enough to show an ad
                // through showAdWhenConnection.
                if (App.ads1 != null && (!((YandexAds) App.ads1).getErrorLoadReward1() || !((YandexAds) App.ads1).getErrorLoadReward2())) {
                    Ads rewardAds = App.ads1;
                    rewardAds.showAdWhenConnection();
                }
                else
                    adsRewardResultListener.onDismiss(false);
            } else {
                // Ad types other than 1 never show a reward ad here and go straight to the dismiss
                // path.
                adsRewardResultListener.onDismiss(false);
            }
        }
        else
            adsRewardResultListener.onDismiss(false);
    }

    @Override
    public void showServerChooseDialog() {
        UIHelper.showAlertDialog(getContext(), R.string.lbl_server_chooser, R.string.lbl_server_chooser2);
    }

    @Override
    public void showTimeToDisconnect(boolean isShowing) {

        try {
            // tvTimeToDisconnect is static, so this affects the newest fragment's label.
            this.tvTimeToDisconnect.setVisibility(isShowing ? View.VISIBLE : View.GONE);
            if (isShowing) {
                updateTimeToDisconnect();
            }
        }catch (Exception e){

        }
    }

    @Override
    public void showVpnConfigError() {
        try {
            Toast.makeText(mContext,
                    R.string.lbl_start_get_config_error, Toast.LENGTH_LONG).show();
            // Reports the config error as a state in the same form as other connection states,
            // with no level.
            updateState(null, null, R.string.lbl_start_get_config_error, null);
        }catch (Exception e){

        }
    }

    @Override
    public void stopVpn(boolean isNeedDisconnect) {
        try {
            LogHelper.writeLog("ActivityView: FragmentView#stopVpn()");
            ((ActivityView) getActivity()).stop_vpn(isNeedDisconnect);
        }catch (Exception e){

        }
        showBottomStatus(true);
    }

    @Override
    public void updateDotIndicator(long dotStatus) {
        LogHelper.writeLog("[updateDotIndicator]="+dotStatus);
        // Values 0 to 4 grey out dots d1 to d5 one at a time, and any other value is ignored. A
        // long beyond the int range is narrowed by the cast before the switch.
        switch ((int) dotStatus){
            case 0:
                d1.setBackgroundResource(R.drawable.main_indicator_unactive);
                break;
            case 1:
                d2.setBackgroundResource(R.drawable.main_indicator_unactive);
                break;
            case 2:
                d3.setBackgroundResource(R.drawable.main_indicator_unactive);
                break;
            case 3:
                d4.setBackgroundResource(R.drawable.main_indicator_unactive);
                break;
            case 4:
                d5.setBackgroundResource(R.drawable.main_indicator_unactive);
                break;
        }
    }

    @Override
    public void updateState(String state, String logMessage, int resid, ConnectionStatus level) {
        try {
            Message m = new Message();
            Bundle b = new Bundle();
            // The state argument is not sent on; the handler matches on the localized text of
            // resid and on the level's enum name.
            b.putString("data", getString(resid));
            b.putString("data2", level.name());
            m.setData(b);
            this.handlerUpdateConnectionState.sendMessage(m);
        }catch (Exception ex){

        }
    }

    @Override
    public void vpnConnectedSuccess() {
        // With false, the connected look appears only if App.isConnected is already true.
        showBottomStatus(false);
    }
}
