/*
 * Runs the main screen's startup and menu logic and reports back to the view through Contract
 * callbacks. Startup goes onViewCreated, then fetchDomain, whose completion callback stores the
 * chosen domain, rebuilds NetworkService and requests the server list and user account. A
 * server-list result then requests the IP country and app config, whose callbacks fill App-wide
 * fields that other code reads later. Most shared state lives in static fields of App and
 * DomainChecker and in the preferences object from App.getSp(). Account lookup uses a saved server
 * token, or else the first billing purchase token; an expired, missing or failed lookup ends in
 * prepareOwnAds.
 */
package free.vpn.proxy.secure.main;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.reflect.TypeToken;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.BuildConfig;
import free.vpn.proxy.secure.Lib;
import free.vpn.proxy.secure.ads.ownmodel.AdsInfo;
import free.vpn.proxy.secure.ads.ownmodel.Item;
import free.vpn.proxy.secure.ads.ownmodel.MyOwnAds;
import free.vpn.proxy.secure.ads.ownmodel.OwnAdsListener;
import free.vpn.proxy.secure.api.DomainChecker;
import free.vpn.proxy.secure.api.NetworkService;
import free.vpn.proxy.secure.domainfetcher.DomainFetcherClientKt;
import free.vpn.proxy.secure.githubfetcher.GithubFetcher;
import free.vpn.proxy.secure.interceptor.DecryptInterceptorKt;
import free.vpn.proxy.secure.interceptor.EncryptionWrapperKt;
import free.vpn.proxy.secure.main.server_list.OnServerListCallback;
import free.vpn.proxy.secure.model.Account;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.model.ServerConfig;
import free.vpn.proxy.secure.utils.EmulatorDetector;
import free.vpn.proxy.secure.utils.LogHelper;
import free.vpn.proxy.secure.utils.Utils;
import free.vpn.proxy.secure.utils.UtilsKt;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class Presenter implements Contract.Presenter, OnServerListCallback {
    /**
     * Stays null until initStorageFile assigns it.
     */
    FirebaseStorage storage = null;

    public void fetchDomain() {
        // Domain discovery runs only in the process named free.vpn.proxy.secure; in any other
        // process this method does nothing.
        if (App.processName.equals("free.vpn.proxy.secure")) {
            final Lib lib = Lib.INSTANCE;
            // Passes an empty first argument, a decryptor, two suppliers of one-element candidate
            // lists, a getter for the saved additional-domain time, and a completion callback that
            // gets the chosen domain or null.
            DomainFetcherClientKt.fetchAvailableDomain(
                    "",
                    new Function1<String, String>() {
                        @Override
                        public String invoke(String encryptStr) {
                            // prepare() is called before every decryptStr in this class, including
                            // in initStorageFile, so decryption setup always comes before
                            // decryption.
                            DecryptInterceptorKt.prepare();
                            return DecryptInterceptorKt.decryptStr(encryptStr);
                        }
                    },
                    () -> {
                        // Returns a list holding one concatenated string; which pieces are
                        // appended depends on whether EmulatorDetector reports an emulator.
                        var out = new ArrayList<String>();
                        // the standalone calls are kept for their order; only the appended parts form the value
                        if (EmulatorDetector.INSTANCE.isEmulator()) {
                            lib.p31();
                            lib.p1();
                            lib.p0();
                            StringBuilder builder = new StringBuilder().append(lib.p33());
                            lib.p23();
                            builder.append(lib.p28()).append(lib.p22()).append(lib.p28());
                            lib.p12();
                            builder.append(lib.p33());
                            lib.p12();
                            lib.p13();
                            builder.append(lib.p34(12L));
                            lib.p32();
                            out.add(builder.append(lib.p33()).toString());
                        } else {
                            lib.p1();
                            lib.p12();
                            lib.p1();
                            StringBuilder builder = new StringBuilder().append(lib.p32());
                            lib.p23();
                            builder.append(lib.p24(false)).append(lib.p32()).append(lib.p32()).append(lib.p26());
                            lib.p12();
                            builder.append(lib.p16());
                            lib.p32();
                            out.add(builder.append(lib.p28()).toString());
                        }
                        return out;
                    },
                    (vpnConnected) -> {
                        // The second supplier gets the VPN-connected flag and also returns one
                        // concatenated string; the connected and disconnected branches append
                        // different pieces.
                        var out = new ArrayList<String>();
                        if (vpnConnected) {
                            StringBuilder builder = new StringBuilder().append(lib.p33());
                            lib.p23();
                            builder.append(lib.p28()).append(lib.p22()).append(lib.p28());
                            lib.p12();
                            builder.append(lib.p9());
                            lib.p27(true);
                            builder.append(lib.p33()).append(lib.p28());
                            lib.p12();
                            lib.p27(false);
                            builder.append(lib.p22());
                            lib.p13();
                            builder.append(lib.p39()).append(lib.p17());
                            lib.p32();
                            out.add(builder.append(lib.p33()).toString());
                        } else {
                            StringBuilder builder = new StringBuilder().append(lib.p33());
                            lib.p23();
                            builder.append(lib.p28()).append(lib.p22()).append(lib.p38("enc")).append(lib.p28());
                            lib.p12();
                            builder.append(lib.p36(99)).append(lib.p33()).append(lib.p28());
                            lib.p12();
                            builder.append(lib.p40(99L)).append(lib.p22());
                            lib.p13();
                            builder.append(lib.p39());
                            lib.p32();
                            out.add(builder.append(lib.p33()).toString());
                        }
                        return out;
                    },
                    () -> App.getSp().getAdditionalDomainTime(),
                    (domain) -> {
                        // A null domain means no candidate was accepted, so the GitHub fetch is
                        // tried as a fallback.
                        if (domain == null) {
                            GithubFetcher.INSTANCE.fetch(
                                (encryptedUrl) -> {
                                    DecryptInterceptorKt.prepare();
                                    // The key is built by joining four Lib pieces; it is passed
                                    // with a fixed sixteen-character string to
                                    // EncryptionWrapperKt.decrypt.
                                    var key = lib.p44(9L) + lib.p41(99L) + lib.p42("ecn") + lib.p43();
                                    return EncryptionWrapperKt.decrypt(key, "0000000000000000", encryptedUrl);
                                },
                                () -> {
                                    // Sets App.isStubByGithub to mark that the GitHub fallback
                                    // succeeded; the remaining steps match the non-null branch
                                    // below.
                                    App.isStubByGithub = true;
                                    DomainChecker.domain = domain;
                                    App.getSp().setLastSuccessDomain(domain);
                                    NetworkService.updateBaseUrl();
                                    NetworkService.recreate();

                                    mServerListRepository.getServerList(this);
                                    isUserAuth(false);
                                    App.isOfflineMode = false;

                                    return null;
                                }
                            );
                        } else {
                            // Stores the domain before NetworkService.updateBaseUrl and recreate
                            // run, and asks for the server list and account only after that. The
                            // server-list result comes back to onServerListDoneSuccess or
                            // onServerListDoneWithError.
                            DomainChecker.domain = domain;
                            App.getSp().setLastSuccessDomain(domain);
                            NetworkService.updateBaseUrl();
                            NetworkService.recreate();

                            mServerListRepository.getServerList(this);
                            isUserAuth(false);
                            App.isOfflineMode = false;
                        }
                        return null;
                    }
            );
        }
    }

    Contract.Repository mRepository;
    Contract.View mView;
    /**
     * Refers to this same object; the constructor sets it so that anonymous billing listeners can
     * hand the presenter to getUser.
     */
    Contract.Presenter mPresenter;
    /**
     * Set to true in onUpdateUrlsDone; nothing in this class reads it.
     */
    boolean isDomainFromUrlLoaded = false;
    /**
     * Set by the first "ok" in onCheckDomainResultDone, so later parallel results cannot switch
     * the domain again.
     */
    boolean isFoundDomain = false;
    free.vpn.proxy.secure.main.server_list.Contract.Repository mServerListRepository;
    free.vpn.proxy.secure.main.app_vpn.Contract.Repository mAppRepository;

    /**
     * Gathers every domain-check result; its size is compared with DomainChecker.domains to tell
     * when all checks have reported.
     */
    List<String> resultWorked = new ArrayList<>();
    /**
     * Starts true; the first time every check fails, it turns false and resultWorked is cleared.
     */
    boolean showError = true;

    public Presenter(Contract.View view) {
        mView = view;
        mRepository = new Repository();
        mAppRepository = new free.vpn.proxy.secure.main.app_vpn.Repository();
        // mRepository has to exist before checkIPv6 is called on it; the check's result arrives in
        // onIPv6ResultDone.
        mRepository.checkIPv6(this);

        mServerListRepository = new free.vpn.proxy.secure.main.server_list.Repository();
        mPresenter = this;
    }

    @Override
    public void loadEeaAds() {
        mView.loadReward();

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        mView.loadIntersital();
    }

    @Override
    public void onGetVipFree() {
        mView.getVipFree();
    }

    @Override
    public void isUserAuth(boolean isStartApp) {
        mView.showUserInfo();

        String oldServerToken = App.getSp().getServerToken();
        App.getSp().setISVipEnable(false);

        // With a saved token the account is fetched at once, with the token read again from
        // preferences. The notification time is reset to 0.
        if (oldServerToken != null) {
            App.getSp().setLastTimeShowNotification(0L);
            mRepository.getUser(mPresenter, App.getSp().getServerToken(), true, false, null);
        } else {
            // With no token, the billing client is connected and the in-app purchase history is
            // queried; only the first record's purchase token is used.
            App.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A setup result other than OK ends here, and the view gets no callback.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        App.billingClient.queryPurchaseHistoryAsync("inapp", new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult,
                                                                  List<PurchaseHistoryRecord> purchasesList) {
                                // A null or empty history means no purchase: the notification time
                                // is set to now and own ads are prepared.
                                if (purchasesList != null && purchasesList.size() > 0) {
                                    String token = purchasesList.get(0).getPurchaseToken();
                                    mRepository.getUser(mPresenter, token, false, false, null);
                                } else {
                                    App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
                                    prepareOwnAds();
                                }

                            }
                        });
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.d("VPNCheetah", "[onBillingSetupFinished] FAIL");
                }
            });
        }

    }

    @Override
    public void onServerListDoneSuccess(List<Server> result) {
        App.mServerList = result;
        App.isRuLocation = true;
        mRepository.getMyIp(this);
        mRepository.getAppConfig(this);
    }

    @Override
    public void onServerListDoneWithError(String msg) {
        var newLogicServers = App.getSp().getNewLogicServersList();
        if (newLogicServers != null && !newLogicServers.isEmpty()) {
            App.mServerList = new ArrayList<>();
            App.mServerList.addAll(newLogicServers);
            onServerListDoneSuccess(App.mServerList);
        } else if (App.getSp().getCurrentServer() != null) {
            App.mServerList = new ArrayList<>();
            App.mServerList.add(App.getSp().getCurrentServer());
            onServerListDoneSuccess(App.mServerList);
        }
    }

    @Override
    public void onNetWorkChange() {
        mRepository.checkIPv6(this);
    }

    @Override
    public void onServerConfigRequestDone(ServerConfig serverConfig, int requestCode) {
        if (serverConfig != null) {
            App.getSp().saveServerConfig1(serverConfig);
        }
    }

    @Override
    public void onAuthButtonClick() {
        mView.authUser();
    }

    @Override
    public void onRegUserSuccess(Account result, boolean isHaveOldServerToken) {
        try {
            App.userAccount = result;
            mView.showProgress(false);
            App.getSp().setLastTimeShowNotification(0L);
            App.getSp().setISVipEnable(Long.parseLong(result.getVpn_plan_exp_date()) * 1000 > Calendar.getInstance().getTimeInMillis());
            App.checkTimeLeftFreeVPN();
            if (Long.parseLong(result.getVpn_plan_exp_date()) * 1000 > Calendar.getInstance().getTimeInMillis()) {
                App.getSp().setLastTimeShowNotification(0L);
                App.getSp().saveServerToken(result.getAccess_token());
            } else {
                App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
                App.getSp().saveServerToken(null);
                App.userAccount = null;
                prepareOwnAds();
            }
            mView.updateVipInfoInLeftMenu();
        } catch (Exception e) {
            App.getSp().setISVipEnable(false);
            App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
        }

    }

    @Override
    public void onViewCreated() {
        mView.openMainStartFragment();
        if (Utils.isNetworkConnected()) {

            DomainChecker.currentIndex = 0;
            fetchDomain();

        } else {
            mView.showEnableInternetDialog();
        }
    }

    @Override
    public void onRegUserFail(String msg) {
        App.userAccount = null;
        App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
        prepareOwnAds();
    }


    @Override
    public void onRateUsClick() {
        mView.rateUs();
    }

    @Override
    public void onVIPAccessClick() {
        if (Utils.isNetworkConnected()) {
            // A Russian locale gets its own VIP access screen.
            if (!Utils.isRuLocale()) {
                mView.openVIPAccess();
            } else {
                mView.openVIPAccessRU();
            }
        } else {
            mView.showEnableInternetDialog();
        }
    }

    @Override
    public void onAppSettingsClick() {
        if (Utils.isNetworkConnected()) {
            // App settings cannot be opened while the VPN is connected; a tunnel alert is shown
            // instead.
            if (!App.isConnected) {
                mView.openAppSettings();
            } else {
                mView.showTunnelAlertDialog();
            }
        } else {
            mView.showEnableInternetDialog();
        }
    }

    @Override
    public void onQuestionsClick() {
        if (Utils.isNetworkConnected()) {
            mView.openQuestions();
        } else {
            mView.showEnableInternetDialog();
        }
    }

    @Override
    public void onShareClick() {

        if (Utils.isNetworkConnected()) {
            mView.openShare();
        } else {
            mView.showEnableInternetDialog();
        }
    }

    @Override
    public void onSettingsClick() {
        mView.openSettings();
    }

    @Override
    public void onGetConfigDone(String config, boolean isStartApp) {
        if (config != null) {

            JSONObject jsonObj;
            try {
                jsonObj = new JSONObject(config);
                Long res = jsonObj.getLong("time_reconnect");
                // time_reconnect is in minutes; for example, 5 is stored as 5*60*1000 = 300000 ms.
                App.getSp().setTimeReStartVPN(res * 60 * 1000);
                App.update = jsonObj.getJSONObject("update");
                App.bannerImageUrl = jsonObj.getString("banner_image_url");
                App.bannerForwardUrl = jsonObj.getString("banner_forward_url");
                App.typeTypeAdRu = jsonObj.getInt("ads_type_ru");
                App.showInnerYandexAdsOnStart = jsonObj.getInt("show_inner_yandex_ads_on_start");

                try {
                    Gson gson = new Gson();
                    Type type = new TypeToken<List<String>>(){}.getType();
                    List<String> dnsList = gson.fromJson(jsonObj.getJSONArray("dns").toString(), type);

                    // выбираем случайные 2 днс из листа
                    List<String> randomDnsList = UtilsKt.takeRandom(dnsList, 2);
                    // The picked entries are joined with commas, for example "a,b". If parsing or
                    // picking throws, the previous App.appconfigDnsServers is kept.
                    App.appconfigDnsServers = String.join(",", randomDnsList);
                } catch (Exception e) {
                    e.printStackTrace();;
                }

                try {
                    App.useNewLogicTestVpnServers = jsonObj.getInt("enable_local_cheker")==1;
                } catch (Exception e) {
                    e.printStackTrace();;
                }
                try {
                    App.portNewLogic = jsonObj.getInt("local_cheker_port");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    App.getSp().setNewLogicServerList(jsonObj.getInt("nlsl")==1);
                } catch (Exception e) {}
                try {
                    App.getSp().setRuTrafficBypassVpn(jsonObj.getInt("rtbv")==1);
                } catch (Exception e) {}
                try {
                    App.getSp().setMuxEnabled(jsonObj.getInt("xmux")==1);
                } catch (Exception e) {}

                // The update dialog shows only when this build's version code lies in
                // [version_min, version_max], bounds included, and is_enable is 1. For example,
                // code 50 with bounds 40..60 shows it, and 61 does not.
                if (BuildConfig.VERSION_CODE >= App.update.getInt("version_min")
                        && BuildConfig.VERSION_CODE <= App.update.getInt("version_max") && App.update.getInt("is_enable") == 1) {
                    mView.showUpdateDialog();
                }
                try {
                    App.popUpStartShow = jsonObj.getInt("pop_star_show");
                } catch (Exception ignored) {
                    // ignored
                }
                // show_interval is stored as a string; below, Utils.arrayListContainValue checks
                // whether it lists the current session count.
                String share_info_period = jsonObj.getJSONObject("our_app_popup").getString("show_interval");
                App.getSp().setShareInfoPeriod(share_info_period);


                // Shows only on exactly the tenth session, when pop_star_show is 1 and the
                // language is Russian or the locale Turkish.
                if (App.popUpStartShow == 1 && App.getSp().getCountSession() == 10 && (Utils.isRuLanguage() || Utils.isTRLocale())) {
                    mView.showHarasmentDialog();
                }


                boolean isMustShowShareInfo = Utils.arrayListContainValue(App.getSp().getShareInfoPeriod(), App.getSp().getCountSession());
                boolean popUpStatus = false;

                // popUpStatus repeats the dialog condition without the Turkish case, so on a
                // Russian tenth session with the dialog on, share info is held back and the two
                // are not shown together.
                if ((App.popUpStartShow == 1) && Utils.isRuLanguage() && (App.getSp().getCountSession() == 10)) {
                    popUpStatus = true;
                }

                // Share info is shown only on app start, only in Russian, and only on a session
                // listed in the period.
                if(Utils.isRuLanguage() && isMustShowShareInfo && !popUpStatus && isStartApp) {
                    mView.shareInfoAboutUs();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            try {
                // Read only when the main block succeeded; a missing key keeps the previous
                // App.adsDomain.
                App.adsDomain = jsonObj.getString("ads_domain");
            } catch (Exception ignored) {
                // ignored
            }

        }
    }

    @Override
    public void onIPv6ResultDone(String ipv6Address) {
        boolean hasIPv6 = App.ipv6; //previous status
        if (hasIPv6 && ipv6Address == null) { //IPv6 was but went
            LogHelper.writeLog("main/Presenter onIPv6ResultDone stop_vpn");
            mView.stop_vpn(false);
        }
        App.ipv6 = (ipv6Address != null);
    }

    @Override
    public void onOpenServerListClick(boolean isVIPServer) {
        // A cached non-empty server list lets the list open without a network. While connected, a
        // non-VIP request does nothing and a VIP request asks the user to disconnect first.
        if (Utils.isNetworkConnected() || (App.mServerList != null && !App.mServerList.isEmpty())) {
            if (!App.isConnected) {
                mView.openServerList(false);
            } else if (isVIPServer) {
                mView.showDisconnectAlertDialog();
            }
        } else {
            mView.showEnableInternetDialog();
        }
    }

    @Override
    public void onGetMyIpDone(String country) {
        try {
            LogHelper.writeLog("AppAds: Presenter: onGetMyIpDone() isRu -> " + App.isXRayConnected);
            if (!App.isXRayConnected) {
                if (country != null) {
                    App.isRuLocation = country.equals("Russia");
                }

            } else {
                App.isRuLocation = App.isRuLocation;
            }

            if (!Utils.isRuLocale()) {
                mView.initEeaAds();
            } else {
                mView.initAds();
            }
        } catch (Exception ignored) {
            // ignored
        }
    }



    @Override
    public void onOpenDrawerClick() {
        mView.openDrawer();
    }

    @Override
    public void onClickVpnStop() {
    }

    @Override
    public void onResume() {
        // Errors from the view are ignored, so a resume before the view is ready does not crash.
        // User info is shown only when an account is loaded.
        try {
            mView.updateVipInfoInLeftMenu();
            if(App.userAccount != null) {
                mView.showUserInfo();
            }
        } catch (Exception ignored) {
            // ignored
        }
    }

    @Override
    public void onRateWasSet(int rate, String comment) {
        mView.openGooglePlayAppForRate();
    }

    public void onRateUs() {
        mView.rateUs();
    }


    @Override
    public void onShareInfoWasSet(int nextTime) {
    }

    @Override
    public void onSendRateMessageFail() {
        mView.showRateSendMessageFail();
    }

    @Override
    public void onSendRateMessageSuccess() {
        mView.showRateSendMessageSuccess();
    }

    @Override
    public void onCheckDomainResultDone(String msg, boolean isAllDone) {
        var domain = DomainChecker.domain;
        LogHelper.writeLog("[onCheckDomainResultDone] result " + msg);

        LogHelper.writeLog("count run=");
        resultWorked.add(msg);
        // The first "ok" wins: it saves and applies the domain, rebuilds the network service, and
        // then asks for the server list and account.
        if (!isFoundDomain && msg != null && msg.equals("ok")) {
            LogHelper.writeLog(domain + " worked");
            App.getSp().setLastSuccessDomain(domain);
            DomainChecker.setDomain(domain);
            NetworkService.updateBaseUrl();
            NetworkService.recreate();
            App.isOfflineMode = false;
            isFoundDomain = true;
            mServerListRepository.getServerList(this);

            isUserAuth(false);
        } else {
            // The two sides of the comparison are equal when the sizes are equal; for example,
            // with 3 domains the third result without an "ok" sets offline mode. The first such
            // round also clears resultWorked, so a later round counts from zero again.
            if (!isFoundDomain &&  resultWorked.size() - 1 == DomainChecker.domains.size() - 1 ) {
                if (showError) {
                    resultWorked.clear();
                    showError = false;
                    App.isOfflineMode = true;
                } else {
                    App.isOfflineMode = true;
                }

            }
        }
    }

    @Override
    public void checkDomain() {

    }


    /**
     * Shared statically; holds the last list that Utils.getRandomDomainFromList produced from the
     * storage file.
     */
    public static ArrayList<String> domainListStorage;

    /**
     * Fallback domain source when the saved domain fails in onCheckDomainResultDoneFirst. It
     * downloads a text file from Firebase Storage, decrypts it, splits it on newlines, passes it
     * through Utils.getRandomDomainFromList and hands the result to onUpdateUrlsDone for parallel
     * checking. An emulator reads a different file path.
     */
    public void initStorageFile() {
        try {
            LogHelper.writeLog("start load data from storage");
            storage =
                    FirebaseStorage.getInstance("gs://YOUR_PROJECT_ID.appspot.com");

            StorageReference storageRef = storage.getReferenceFromUrl(
                    "gs://YOUR_PROJECT_ID.appspot.com/test6/domBBNC.txt");
            if (EmulatorDetector.INSTANCE.isEmulator()) {
                storageRef = storage.getReferenceFromUrl(
                        "gs://YOUR_PROJECT_ID.appspot.com/test61/domBNCE.txt");
            }

            // 100*100*1000 = 10,000,000 bytes is the most getBytes will download; a larger file
            // makes the request fail.
            final long MAX_FILE_SIZE = 100 * 100 * 1000;
            storageRef.getBytes(MAX_FILE_SIZE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
                @Override
                public void onSuccess(byte[] bytes) {

                    // The bytes are decoded with the platform default charset before decryption.
                    String listDomain = new String(bytes);
                    DecryptInterceptorKt.prepare();
                    String decodeDomains = DecryptInterceptorKt.decryptStr(listDomain);
                    try {
                        ArrayList<String> domains = new ArrayList<>(Arrays.asList(decodeDomains.split("\n")));
                        domainListStorage = Utils.getRandomDomainFromList(domains);
                        onUpdateUrlsDone(domainListStorage);
                    } catch (Exception e) {
                        Log.d("this", "[addOnSuccessListene][onSuccesse]" + e.getLocalizedMessage());
                    }
                }
            }).addOnFailureListener(e -> App.isOfflineMode = true);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("this", "[addOnFailureListener3] onFailure" + e.getLocalizedMessage());
        }
    }

    /**
     * Drops the dots and parses the rest, so "6.1.2" becomes 612. A null or non-numeric value
     * returns 0.
     */
    int getVersionInt(String v) {
        int result = 0;
        try {
            result = Integer.parseInt(v.replace(".", ""));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Does nothing for VIP users. The listener is set before getAdsData is called, and it shows
     * ads only when the loaded JSON is non-null.
     */
    void prepareOwnAds() {
        LogHelper.writeLog("prepare own ads");
        if (!App.getSp().isVIPEnable()) {

            App.ownAds.setOwnAdsListener(new OwnAdsListener() {
                @Override
                public void onAdsLoadDone(String json) {
                    if (json != null) {
                        showOwnAds();
                    }
                }
            });
            App.ownAds.getAdsData();
        }
    }

    /**
     * Returns the first eligible item in list order, or null. Before the check, each item without
     * a stored AdsInfo gets a new one saved. An item is eligible when it has been shown fewer than
     * mShowCount times, the session is at least kSessionStart, and either it was never shown or at
     * least nSessionsPeriod sessions have passed since its last show. For example, shown once in
     * session 4 with period 3 and limit 2, it is eligible again from session 7. An exception ends
     * the loop and returns what was found so far.
     */
    private Item chooseAdsForShow(MyOwnAds myOwnAds) {
        Item result = null;
        try {
            for (int i = 0; i < myOwnAds.getItems().size(); i++) {
                Item item = myOwnAds.getItems().get(i);
                if (!App.getSp().getOwnAdsList().containsKey(item.getId())) {
                    HashMap<Integer, AdsInfo> map = App.getSp().getOwnAdsList();
                    AdsInfo adsInfo1 = new AdsInfo();
                    map.put(item.getId(), adsInfo1);
                    App.getSp().setOwnAdsList(map);
                }
                AdsInfo adsInfo = App.getSp().getOwnAdsList().get(item.getId());
                if (adsInfo.getCountShown() < item.getmShowCount() && App.getSp().getCountSession() >= item.getkSessionStart()) {
                    if (adsInfo.getCountShown() == 0 || (App.getSp().getCountSession() >= (adsInfo.getSessionLastShowAd() + item.getnSessionsPeriod()))) {
                        result = item;
                        break;
                    }
                }
            }
        } catch (Exception ignored) {
            // ignored
        }
        return result;
    }

    private void showOwnAds() {
        // Skipped on sessions listed in the share-info period, so own ads never open on a session
        // that may show share info.
        if (!Utils.arrayListContainValue(App.getSp().getShareInfoPeriod(), App.getSp().getCountSession())) {

            try {
                // An item is chosen only on the first session or on sessions divisible by
                // tSessionsPeriod; with period 5 that is sessions 1, 5, 10 and so on. A period of
                // 0 throws, and the outer catch then ends the method silently.
                if ((App.myOwnAds != null && App.getSp().getCountSession() == 1)
                        || ((App.myOwnAds != null) && (App.getSp().getCountSession() % App.myOwnAds.getSettings().gettSessionsPeriod() == 0))) {
                    App.myOwnAdsItem = chooseAdsForShow(App.myOwnAds);
                } else {
                    return;
                }

                if (App.myOwnAds != null && App.myOwnAdsItem != null) {
                    // The gate compares against the fixed "7.0.0", which is 700. The ad passes
                    // when the minimum version is absent, unparsable or no more than 700, and
                    // "7.0.0" is not in the disabled list.
                    Integer minVersionAds = getVersionInt(App.myOwnAds.getSettings().getMinAppVersion());
                    Integer disabledVersionAds = getVersionInt("7.0.0");
                    if ((App.myOwnAds.getSettings().getMinAppVersion() == null || minVersionAds == 0 || disabledVersionAds >= minVersionAds)
                            && (App.myOwnAds.getSettings().getDisabledVersions() == null || App.myOwnAds.getSettings().getDisabledVersions() != null && !App.myOwnAds.getSettings().getDisabledVersions().contains("7.0.0"))
                    ) {
                        // The shown count is raised and the current session recorded as the last
                        // show, both saved, and then the view shows the ad. Preferences are
                        // written once after each change.
                        HashMap<Integer, AdsInfo> map = App.getSp().getOwnAdsList();
                        if (map != null) {
                            if (map.containsKey(App.myOwnAdsItem.getId())) {
                                map.get(App.myOwnAdsItem.getId()).setCountShown(map.get(App.myOwnAdsItem.getId()).getCountShown() + 1);
                                App.getSp().setOwnAdsList(map);
                                map.get(App.myOwnAdsItem.getId()).setSessionLastShowAd(App.getSp().getCountSession());
                                App.getSp().setOwnAdsList(map);

                            }
                        }
                        mView.showOwnAds();
                    }
                }
            } catch (Exception ignored) {
                // ignored
            }
        }

    }

    @Override
    public void onUpdateCancelClick() {
        // Cancelling the update dialog continues into the normal main-screen startup.
        startMainScreen();
    }

    @Override
    public void onUpdateClick() throws JSONException {
    }

    @Override
    public void onCheckDomainResultDoneFirst(String msg, boolean isAllDone) {
        LogHelper.writeLog("saved domain=" + App.getSp().getLastSuccessDomain());

        if (msg != null && msg.equals("ok")) {
            mView.showProgress(false);
            LogHelper.writeLog("[onCheckDomainResultDoneFirst]" + msg);
            mServerListRepository.getServerList(this);
            isUserAuth(false);
            App.isOfflineMode = false;
        } else {
            LogHelper.writeLog("[onCheckDomainResultDoneFirst] else" + msg);
            initStorageFile();
        }
    }

    @Override
    public void onUpdateUrlsDone(List<String> res) {
        if (res != null) {
            isDomainFromUrlLoaded = true;
            DomainChecker.domains.clear();
            DomainChecker.domains.addAll(res);
            App.domainChecker.checkDomainInParallel(this, DomainChecker.domains, false);
        }
    }

    void startMainScreen() {
        try {
            // Failures from showToolBar are ignored so that startup can continue.
            mView.showToolBar();
        } catch (Exception ignored) {
            // ignored
        }

        if (Utils.isNetworkConnected()) {
            try {
                // Online, the calling thread sleeps two seconds before opening the start fragment.
                // An interrupt only logs and does not stop the steps that follow.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mView.openMainStartFragment();

            // The account is looked up only while the VPN is not connected.
            if (!App.isConnected) {
                isUserAuth(false);
            }
        } else {
            mView.showEnableInternetDialog();
        }
    }
}
