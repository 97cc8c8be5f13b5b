/*
 * Declares the connect screen's three roles. The View covers ads, the progress and dot animations,
 * status texts, dialogs and opening or stopping the VPN. The Presenter takes ad, button,
 * permission and connection callbacks. The Repository fetches a server's connection config and
 * hands it back to a presenter.
 */
package free.vpn.proxy.secure.main.start;

import de.blinkt.openvpn.core.ConnectionStatus;

import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;

import java.io.IOException;
import java.util.List;

public interface Contract {
    public interface View {
        public void loadReward();
        public void loadRewardRU();

        public void loadInterstital();

        public void loadIntersital();
        public void loadInterstitalRU();

        void showHideStartStopButton(boolean isShow);
        void showPB(boolean isShow);

        void showServerChooseDialog();

        /**
         * The start presenter passes the number of 1700 ms steps left in its 15.3 second
         * animation, not milliseconds.
         */
        void updateDotIndicator(long millisUntilFinished);

        void hideDotIndicator();
        void showDotIndicator(boolean isUpdate);

        void enableStartStopButton(boolean isEnable);

        void showConnectError();

        void addByteCounterListener();

        void invalidateServerInfo(Server mCurrentServer);

        void cancelTimer();

        /**
         * The start presenter calls this when the connect button is clicked;
         * onVpnPermissionSuccessDone continues the flow.
         */
        void prepareVPN();
        void showHarasmentDialog();
        void showInterstitalRu();
        void showRewardedRUAd();

        void showDialogDisconnect();
        void showInterstitalAd();
        void showRewardedAd();

        void showRewardedError();

        void setBottomStatus();

        void setStatusDisconnect();

        void setStatusPBLoadAds();

        void showBottomStatus(boolean isShow);

        void showTimeToDisconnect(boolean isShow);

        void vpnConnectedSuccess();

        void showVpnConfigError();

        void showEnableInternetDialog();

        void rateUs();
        /**
         * The start presenter passes true after a disconnect choice without an ad and false after
         * a failed connection.
         */
        void stopVpn(boolean isStop);

        /**
         * Called with the state text, a log message, the string resource to show and the OpenVPN
         * connection status.
         */
        void updateState(String state, String logMessage, int resid, ConnectionStatus level);

        void freezeUi(Runnable runnable);

        /**
         * Opens the VPN with a config, which the start presenter passes as null on its new
         * server-list path. It also takes the app lists to route through or around the tunnel.
         */
        void openVPN(ServerConfig serverConfig, List<String> appListWithVPN, List<String> appListWithOutVPN);
        void showPushLostConnection();
    }
    public interface Presenter {
        void onRewardLoadFail();
        void onInterstiticalLoadSuccess();
        void onInterstiticalLoadFail();

        void onViewCreated();

        void onRewardedShowedStart();

        void onRewardedShowedFinish();

        void onBtnConnectClick();

        void onRewardedReward();

        void onAdsShown();

        void onVpnPermissionSuccessDone();

        void onRewardedShowed();

        /**
         * Receives the fetched config, or null, which the start presenter treats as a failed
         * fetch.
         */
        void onServerConfigRequestDone(ServerConfig serverConfig);
        void reconnect();

        void reconnectVPN();

        void onBtnDisconnectClick();

        void onVpnConnectedFail(String msg);

        void onLostConnection();

        /**
         * The flag says whether to show an interstitial before stopping; when it is true and the
         * user is not VIP, the start presenter does not stop the VPN itself.
         */
        void onDialogDisconnectClick(boolean showAd);

        void onVpnConnectedSuccess();

        void sendLogToServer();

        void onOpenVpnDialogResult(boolean isConnected);
    }
    public interface Repository {
        /**
         * Both fetches take the presenter so their result can be handed back to it; the start
         * presenter uses getServerConfigById.
         */
        public void getServerConfigWithList(int serverId, Presenter presenter);
        void getServerConfigById(int serverId, Presenter presenter) throws IOException;
    }
}
