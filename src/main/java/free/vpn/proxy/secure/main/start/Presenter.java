/*
 * Drives the connect screen from VPN permission to an open tunnel and back to disconnect. After
 * permission it picks a server: by ping or from saved state on one path, or by a background check
 * of candidate servers on the other. Non-VIP users then see a rewarded ad, whose callbacks go on
 * to fetch the server's config, or to open the VPN with a null config on the new server-list path.
 * State is split between the flags here and static fields on App (currentServer, lastServerConfig,
 * isConnected), which many methods read and overwrite, so the order of callbacks matters. A
 * successful connect saves the server and config for offline reuse.
 */
package free.vpn.proxy.secure.main.start;

import android.app.Activity;
import android.os.CountDownTimer;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.api.NewLogicConnectToServer;
import free.vpn.proxy.secure.api.OnServerCheckResultDone;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;
import free.vpn.proxy.secure.utils.LogHelper;
import free.vpn.proxy.secure.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Presenter implements Contract.Presenter{
    /**
     * The config last passed to startVpn, which reconnect reuses; it is kept apart from
     * App.lastServerConfig and may be null.
     */
    ServerConfig lastServerConfig;
    /**
     * Read by onRewardedShowed to choose between connecting and showing the reward error; each
     * permission grant resets it to true.
     */
    boolean isGotRewarded = true;
    boolean isConnectSuccess = true;
    Contract.View mView;
    boolean isBtnDisconnectClick;
    free.vpn.proxy.secure.main.server_list.Contract.Repository mRepositorySL;
    Contract.Repository mRepository;
    private boolean isSecondConnect;
    Activity mContext;
    private boolean isFirstConnect = true;
    /**
     * Allows one fallback to the saved config when a fetch returns null; each permission grant
     * resets it.
     */
    boolean isFirstGetConfig = true;
    free.vpn.proxy.secure.main.app_vpn.Contract.Repository mRepositoryApp;
    free.vpn.proxy.secure.main.Repository mainRepository;
    public Presenter(Contract.View view, Activity activity){
        mView = view;
        mRepositorySL = new free.vpn.proxy.secure.main.server_list.Repository();
        mRepository = new Repository();
        mRepositoryApp = new free.vpn.proxy.secure.main.app_vpn.Repository();
        mainRepository = new free.vpn.proxy.secure.main.Repository();
        mContext = activity;
    }
    // Достаём полные данные по серверу. Нужно для подключения к серверу конкретному.
    void getServerConfig() {
        // If App.currentServer is null, reading its id throws; the exception is caught and
        // printed, and no config request is made.
        try {
            int idServer = App.currentServer.getOpenvpn_servers_id();
            if(App.isOfflineMode){
                // In offline mode the saved server and saved config replace the network fetch, and
                // the flow goes straight to the config callback.
                App.currentServer = App.getSp().getCurrentServer();
                onServerConfigRequestDone(App.getSp().getServerConfig1());
            }else
                mRepository.getServerConfigById(idServer, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdsShown() {
        // Stores the time ads were last shown, in epoch milliseconds.
        App.getSp().setTimeLastShownAds(new Date().getTime());
    }

    @Override
    public void onBtnConnectClick() {
        mView.prepareVPN();
    }

    @Override
    public void onBtnDisconnectClick() {
        isBtnDisconnectClick = true;
        mView.showDialogDisconnect();                           // показали диалог
    }

    @Override
    public void onDialogDisconnectClick(boolean showAd) {
        LogHelper.writeLog("Presenter/start: onDialogDisconnectClick()");
        isBtnDisconnectClick = true;
        // A VIP user, or a disconnect without an ad, stops the VPN here; otherwise this method
        // never stops it.
        if (App.getSp().isVIPEnable() || !showAd) {
            LogHelper.writeLog("Presenter/start: stopVpn() isVip = true");
            mView.stopVpn(true);
        }
        mView.showBottomStatus(true);

        // With auto-choose on, the current server is cleared so the next connect picks one again.
        if (App.isAutoChooseServer) App.currentServer = null;

        mView.invalidateServerInfo(App.currentServer);
        mView.showBottomStatus(true);


        LogHelper.writeLog("Presenter/start: onDialogDisconnectClick() showAd -> "+showAd);
        if(showAd){
            LogHelper.writeLog("Presenter/start: onDialogDisconnectClick() isRu -> "+Utils.isRuLocale());

            // Outside the Russian locale, the first interstitial is used unless
            // App.isLoadAdmobError2 is set, in which case the RU interstitial is shown.
            if(!Utils.isRuLocale()){
                if(!App.isLoadAdmobError2)
                    mView.showInterstitalAd();
                else
                    mView.showInterstitalRu();
                mView.loadReward();
                // Blocks the calling thread for one second between the reward load and the
                // interstitial load; an interrupt is rethrown as a RuntimeException.
                try {Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}
                mView.loadIntersital();
            }else {
                mView.showInterstitalRu();
                mView.loadRewardRU();
                try {Thread.sleep(1000);} catch (InterruptedException e) {throw new RuntimeException(e);}
                mView.loadInterstitalRU();
            }
        }
    }

    @Override
    public void onInterstiticalLoadFail() {

    }

    @Override
    public void onInterstiticalLoadSuccess() {

    }

    @Override
    public void onLostConnection() {
        mView.showPushLostConnection();
    }

    @Override
    public void onOpenVpnDialogResult(boolean isConnected) {
        // The isConnected argument is not read; App.isServerListNewLogic alone picks between
        // fetching the current server's config and opening the VPN with a null config.
        if(!App.isServerListNewLogic)
            getServerConfig();
        else{
            startVpn(null);

        }
    }

    @Override
    public void onRewardLoadFail() {
        // A failed reward load does not block the user; the connect goes on as after a granted
        // reward.
        mView.showHideStartStopButton(false);
        mView.showPB(true);
        if(!App.isServerListNewLogic)
            getServerConfig();
        else{
            startVpn(null);

        }
    }

    @Override
    public void onRewardedReward() {


    }

    @Override
    public void onRewardedShowed() {
        // With the reward granted, the flow goes on to the config; otherwise the button comes back
        // with an error.
        if (isGotRewarded) {
            mView.showHideStartStopButton(false);
            mView.showPB(true);
            if(!App.isServerListNewLogic)
                getServerConfig();
            else{
                startVpn(null);

            }
        } else {
            mView.showHideStartStopButton(true);
            mView.showPB(false);
            mView.showRewardedError();
            mView.enableStartStopButton(true);
        }

    }

    @Override
    public void onRewardedShowedFinish() {
        mView.showPB(false);
        mView.showHideStartStopButton(true);

    }

    @Override
    public void onRewardedShowedStart() {
        mView.showPB(false);
        mView.showHideStartStopButton(true);
        mView.setStatusPBLoadAds();
    }

    @Override
    public void onServerConfigRequestDone(ServerConfig serverConfig) {
        // App.lastServerConfig is overwritten even with null, and a null config takes the fallback
        // branch.
        App.lastServerConfig = serverConfig;
        if (serverConfig != null) startVpn(serverConfig);
        else {
            mView.showPB(false);
            mView.enableStartStopButton(true);
            mView.showHideStartStopButton(true);
            // Only the first null result in a connect attempt falls back to the saved server and
            // config; a second null shows the config error. For example, fetch null gives
            // startVpn(saved config), a later null in the same attempt gives the error.
            if (isFirstGetConfig){
                App.currentServer = App.getSp().getCurrentServer();
                App.lastServerConfig = App.getSp().getServerConfig1();
                startVpn(App.lastServerConfig);
            }
            else mView.showVpnConfigError();
            isFirstGetConfig = false;
        }
    }

    @Override
    public void onViewCreated() {
        // The dot animation runs only under the conditions in showDotIndicator, and it is told
        // whether App.isConnected is set.
        showDotIndicator(App.isConnected);
    }

    @Override
    public void onVpnConnectedFail(String msg) {
        LogHelper.writeLog("Presenter/start: onVpnConnectedFail()");
        mView.showHideStartStopButton(true);
        mView.showPB(false);
        mView.stopVpn(false);
        mView.enableStartStopButton(true);
        mView.showBottomStatus(true);
    }

    @Override
    public void onVpnConnectedSuccess() {
        mView.showPB(false);
        mView.vpnConnectedSuccess();
        mView.enableStartStopButton(true);
        mView.invalidateServerInfo(App.currentServer);
        mView.addByteCounterListener();
        isConnectSuccess = true;
        App.isConnected = true;
        // Only non-VIP users see the time-to-disconnect display.
        if (!App.getSp().isVIPEnable()) mView.showTimeToDisconnect(true);
        // The run counter grows once per successful connect, and the prompt below fires when it
        // reaches 1, 5 or 15.
        App.getSp().setCountRun(App.getSp().getCountRun() + 1);

        // The connected config and server are saved so that offline mode and later fallbacks can
        // reuse them; save failures are only printed.
        try {
            App.getSp().saveServerConfig1(App.lastServerConfig);
        } catch (Exception e) { e.printStackTrace(); }
        try {
            // The image is cleared on the shared App.currentServer object itself, so the in-memory
            // server also loses it, not only the saved copy.
            App.currentServer.setImage(null);
            App.getSp().saveServerCurrent(App.currentServer );      // текущий сервер запоминаем.
        } catch (Exception e) { e.printStackTrace();  }

        if(App.getSp().getCountRun() == 1 || App.getSp().getCountRun() == 5 || App.getSp().getCountRun() == 15){
            if(App.isRuLocation) mView.showHarasmentDialog();
            else mView.rateUs();
        }
        // The first success time and the success count are set only while the stored time is 0, so
        // later successes leave both unchanged.
        if(App.getSp().getTimeLastSuccessConnect()==0){
            App.getSp().setTimeLastSuccessConnect(new Date().getTime());
            App.getSp().setCountSuccessConnect(App.getSp().getCountSuccessConnect()+1);
        }
    }

    @Override
    public void onVpnPermissionSuccessDone() {
        // Resets the per-attempt flags before a new connect.
        isGotRewarded = true;
        isBtnDisconnectClick = false;
        isFirstGetConfig = true;
        isConnectSuccess = false;
        isFirstConnect = true;
        App.getSp().setTimeStartVPN(Calendar.getInstance().getTimeInMillis());
        // Without a network connection nothing is attempted, and the screen falls back to the idle
        // status.
        if (Utils.isNetworkConnected()) {
            mView.enableStartStopButton(false);
            if(!App.useNewLogicTestVpnServers){
                // Old path: with no current server and a loaded server list, the best server by
                // ping is picked.
                if (App.currentServer == null && App.mServerList != null) App.currentServer = Utils.getBestServerByPing(null, App.isAutoChooseServer);
                // A positive App.currentServerId overrides the chosen server's id and sets its
                // title to "test".
                if(App.currentServerId > 0) {
                    App.currentServer .setOpenvpn_servers_id(App.currentServerId );
                    App.currentServer.setTitle("test");
                }
                // If no server could be picked, the saved server and config are used instead.
                if (App.currentServer == null) {
                    App.currentServer = App.getSp().getCurrentServer();
                    App.lastServerConfig = App.getSp().getServerConfig1();
                }
                start(false, App.currentServer);
            }else {
                NewLogicConnectToServer mNewLogicConnectToServer = new NewLogicConnectToServer();
                ArrayList<Server> listServers = new ArrayList<>();
                // Manual choice checks only the current server; auto-choose checks candidates from
                // filterServers(1), or the first five VIP servers for VIP users.
                if(!App.isAutoChooseServer)
                    listServers.add(App.currentServer);
                mView.showPB(true);
                mView.showHideStartStopButton(false);
                ArrayList<Server> listFiveServers = null;
                if (!App.getSp().isVIPEnable())
                    listFiveServers = Utils.filterServers(1);
                else
                    listFiveServers = Utils.filterServersVipFirstFive();
                mNewLogicConnectToServer.checkServersForWork(App.isAutoChooseServer ? listFiveServers : listServers, new OnServerCheckResultDone() {
                    @Override
                    public void onServerCheckResultDone(Server server) {
                        // The check result is handled on the UI thread; a null server reaches
                        // start as a failed check and shows the connect error.
                        mContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(App.currentServerId > 0) {
                                    server.setOpenvpn_servers_id(App.currentServerId );
                                    server.setTitle("test");
                                }
                                start(true, server);
                            }
                        });
                    }
                });
            }
        } else {                                                     // Если нет интернета - то и дальше нельзя.
            mView.showEnableInternetDialog();
            mView.cancelTimer();
            mView.showBottomStatus(true);
            mView.setBottomStatus();
        }
    }

    @Override
    public void reconnect() {
        mView.showHideStartStopButton(false);
        mView.showPB(true);
        LogHelper.writeLog("start/Presenter reconnect stopVPN");
        // Stops the tunnel and reopens it with this presenter's lastServerConfig, which may be
        // null.
        App.stopVPN();
        startVpn(lastServerConfig);
    }

    @Override
    public void reconnectVPN() {

    }

    @Override
    public void sendLogToServer() {
        try {
            LogHelper.writeLog("!!!time start vpn=" + App.getSp().getTimeStartVPN());
            LogHelper.writeLog("time stop vpn=" + App.getSp().getTimeReStartVPN());
            LogHelper.writeLog("time getTimeToLong =" + Utils.getTimeToLong());
            LogHelper.writeLog("time current =" + Calendar.getInstance().getTimeInMillis());
            // Any exception while logging or sending is swallowed.
            mainRepository.failConnectToSupport();
        } catch (Exception e) {
        }
    }

    void showDotIndicator(boolean isConnected) {
        LogHelper.writeLog("AppAds: start/Presenter: showDotIndicator()");
        // The animation runs only when App.isXRayConnected or App.isAppRunFirst is set, and it
        // hides the connect button until the timer ends.
        if (App.isXRayConnected || App.isAppRunFirst) {
            mView.showHideStartStopButton(false);
            mView.showDotIndicator(!isConnected);
            startTimer();
        }
    }

    /**
     * With a server, non-VIP users are sent to a rewarded ad whose callbacks continue the connect,
     * while VIP users go straight to the config or VPN. With no server, the manual path opens the
     * server chooser and the check path shows the connect error.
     */
    void start(boolean fromServerCheck, Server server) {
        if (server != null) {
            App.currentServer = server;
            if (!App.getSp().isVIPEnable()) {
                mView.showPB(true);
                mView.showHideStartStopButton(false);

                // Inside the Russian locale, or when App.isLoadAdmobError1 is set, the RU rewarded
                // ad is shown instead.
                if (!Utils.isRuLocale()) {
                    if (!App.isLoadAdmobError1)
                        mView.showRewardedAd();
                    else
                        mView.showRewardedRUAd();
                } else {
                    mView.showRewardedRUAd();
                }
            } else {
                mView.showHideStartStopButton(false);
                mView.showPB(true);
                if(!App.isServerListNewLogic)
                    getServerConfig();
                else{
                    startVpn(null);

                }
            }
        } else {
            if (!fromServerCheck)
                mView.showServerChooseDialog();
            else {
                mView.showConnectError();
                mView.showPB(false);
                mView.showHideStartStopButton(true);
                mView.showBottomStatus(true);
            }
            mView.enableStartStopButton(true);
        }
    }
    // анимация подключения.
    void startTimer() {
        // Runs 15300 ms in 1700 ms ticks, nine steps. Each tick sends the whole steps left, for
        // example 10200 ms left gives 6.
        new CountDownTimer(15300, 1700) {
            public void onTick(long millisUntilFinished) {
                mView.updateDotIndicator(millisUntilFinished / 1700);
            }
            public void onFinish() {
                mView.hideDotIndicator();
                mView.showHideStartStopButton(true);
                // The finished animation shows the current server if there is one. On first run it
                // shows none and clears the first-run flag; otherwise it shows the saved server
                // and the disconnect timer.
                if (App.currentServer != null) {
                    mView.invalidateServerInfo(App.currentServer);
                } else if (App.isAppRunFirst) {
                    mView.invalidateServerInfo(null);
                    App.isAppRunFirst = false;
                } else {
                    mView.invalidateServerInfo(App.getSp().getCurrentServer());
                    mView.showTimeToDisconnect(true);
                }
                mView.showBottomStatus(false);
            }
        }.start();
    }

    void startVpn(ServerConfig serverConfig){
        try {
            // Records the config for reconnect before opening; a null config is stored the same
            // way.
            lastServerConfig = serverConfig;
            mRepositoryApp.getVPNAppList();
            mRepositoryApp.getVPNAppListDisable();
            // The view receives the apps to route through the VPN and the apps to keep outside it.
            mView.openVPN(serverConfig, mRepositoryApp.getVPNAppList(), mRepositoryApp.getVPNAppListDisable());
        } catch (Exception e) {
            // Any failure while reading the app lists or opening the VPN shows the config error.
            e.printStackTrace();
            mView.showVpnConfigError();
        }
    }
}
