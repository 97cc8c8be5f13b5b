/*
 * Declares the three roles of the main screen as nested interfaces: View for what the screen shows
 * and opens, Presenter for user events and data results, and Repository for data requests.
 * Repository methods return nothing and take the Presenter, which declares matching result methods
 * such as onGetConfigDone, onGetMyIpDone and onUpdateUrlsDone. No state or call order is fixed
 * here; it comes from the implementations.
 */
package free.vpn.proxy.secure.main;

import free.vpn.proxy.secure.model.Account;
import free.vpn.proxy.secure.model.ServerConfig;

import java.util.List;

import org.json.JSONException;

public interface Contract {
    /**
     * These are screen-side operations, and several pairs split one action into a plain variant
     * and an RU variant, such as loadReward and loadRewardRU, or openVIPAccess and
     * openVIPAccessRU.
     */
    interface View {
        void rateUs();

        void authUser();

        void checkUserAuth();

        void logout();

        void getVipFree();

        void loadReward();

        void loadRewardRU();

        void loadIntersital();

        void loadInterstitalRU();

        void updateVipInfoInLeftMenu();

        void showToolBar();

        void hideToolBar();

        void showLocationTestMessage(String countryCode);

        void startFreeVPNTimer();

        void showTunnelAlertDialog();

        void showHarasmentDialog();

        void shareInfoAboutUs();

        void showUserInfo();

        void openVIPAccessRU();

        void openVIPAccess();

        /**
         * Declared to throw JSONException, so callers must catch or propagate it; showUpdateDialog
         * and Presenter.onUpdateClick carry the same clause.
         */
        void openLinkInBrowser() throws JSONException;

        void showDisconnectAlertDialog();

        void stop_vpn(boolean isManual);

        void openShare();

        void showCheckDomainError();

        void openGooglePlayAppForRate();

        void showProgress(boolean isShow);

        void showGetServersListProgress(boolean isShow);

        void openDrawer();

        void openServerList(boolean isFree);

        void openAppSettings();

        void openMainStartFragment();

        void showUpdateDialog() throws JSONException;

        void openQuestions();

        void openSettings();

        void showEnableInternetDialog();

        void showRateSendMessageSuccess();

        void showRateSendMessageFail();

        void showOwnAds();

        void initEeaAds();

        void initAds();
    }

    /**
     * User-action entry points (the on...Click methods) sit beside result methods (the on...Done,
     * Success and Fail methods) that mirror the Repository requests.
     */
    interface Presenter {
        void onViewCreated();

        void isUserAuth(boolean isStartApp);

        void onOpenDrawerClick();

        void onQuestionsClick();

        void onSettingsClick();

        void onRateUsClick();

        void onVIPAccessClick();

        void onShareClick();

        void onUpdateClick() throws JSONException;

        void onUpdateCancelClick();

        void onOpenServerListClick(boolean isVIPServer);

        void onClickVpnStop();

        void onAppSettingsClick();

        void onRegUserSuccess(Account account, boolean ignoreTimePass);

        void onRegUserFail(String result);

        void onAuthButtonClick();

        void onNetWorkChange();

        void onResume();

        void loadEeaAds();

        /**
         * There are two result methods for the domain check, each taking a message and an
         * isAllDone flag; which one a call reaches is decided by the implementation.
         */
        void onCheckDomainResultDone(String msg, boolean isAllDone);

        void onCheckDomainResultDoneFirst(String msg, boolean isAllDone);

        void onGetConfigDone(String config, boolean isStartApp);

        void onServerConfigRequestDone(ServerConfig serverConfig, int requestCode);

        void onGetMyIpDone(String result);

        void onIPv6ResultDone(String result);

        void onUpdateUrlsDone(List<String> urls);

        void checkDomain();

        void onRateWasSet(int rate, String rate_message);

        void onShareInfoWasSet(int nextTime);

        void onSendRateMessageSuccess();

        void onSendRateMessageFail();

        void onGetVipFree();
    }

    interface Repository {
        void failConnectToSupport();

        void getAppConfig(Presenter presenter);
        void checkDomainForBan(Presenter presenter, boolean async);
        void getMyIp(Presenter presenter);
        void checkIPv6(Presenter presenter);

        /**
         * ruPresenter is the Presenter of a different Contract with the same simple name, so its
         * type is written fully qualified.
         */
        void getUser(Presenter presenter, String token, boolean async, boolean needUpdate, free.vpn.proxy.secure.main.vip_access_ru.main.Contract.Presenter ruPresenter);

        void getServerConfigById(int idServer, Presenter presenter);
        void updateUrlsList(Presenter presenter);
        void sendGCMTokenToServer(Presenter presenter, String token);

        void sendRateMessage(Presenter presenter, String message);
    }
}
