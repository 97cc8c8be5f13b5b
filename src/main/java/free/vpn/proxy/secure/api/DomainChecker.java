/*
 * Probes candidate API domains and records the first one whose /api/show-ads replies exactly "ok".
 * It is stored in the static domain field and saved as the last successful domain.
 * checkDomainInParallel creates one AsyncTask for each candidate except the last successful one.
 * Each task sleeps 2.5 s and then enqueues an async GET through the shared client. The client
 * decrypts replies, records them with Chucker and adds fixed API headers. Every outcome, success
 * or failure, is passed to the Presenter, so it can receive one call per probed domain. The first
 * success cancels the remaining tasks.
 */
package free.vpn.proxy.secure.api;

import android.os.AsyncTask;

import com.chuckerteam.chucker.api.ChuckerInterceptor;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.BuildConfig;
import free.vpn.proxy.secure.interceptor.DecryptInterceptorKt;
import free.vpn.proxy.secure.main.Presenter;
import free.vpn.proxy.secure.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DomainChecker {
    /**
     * Null until setDomain runs or a probe gets "ok". Static, so it is shared by every instance.
     */
    public static String domain = null;

    public static List<String> domains = new ArrayList<>();

    public static int currentIndex = 0;


    public static String urlsDoc = "https://urls-doc.example/page";
    public static String urlsDoc1 = "https://urls-doc1.example/document";

    /** The headers of every API request (NetworkService's client adds them too). */
    static final Interceptor API_HEADERS = chain -> {
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("User-Agent", BuildConfig.VERSION_NAME);
        builder.addHeader("accept", "application/json");
        builder.addHeader("package", "free.vpn.proxy.secure");
        // app-version carries the numeric version code, while User-Agent carries the version name.
        builder.addHeader("app-version", String.valueOf(BuildConfig.VERSION_CODE));
        builder.addHeader("api-version", "2");
        return chain.proceed(builder.build());
    };

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .addInterceptor(DecryptInterceptorKt.getAesDecryptionInterceptor())
            .addInterceptor(new ChuckerInterceptor(App.getAppContext()))
            .addInterceptor(API_HEADERS)
            .build();


    public static void setDomain(String newDomain) {
        domain = newDomain;
    }


    Presenter mPresenter;

    List<MyAsyncTask> myAsyncTaskList;

    /**
     * Needs checkDomainInParallel to have run first; before that myAsyncTaskList is null and this
     * loop throws.
     */
    public void cancelAllTasks() {
        for (MyAsyncTask myAsyncTask : myAsyncTaskList) {
            myAsyncTask.cancel(true);
        }
    }

    /**
     * Replaces mPresenter and the task list on every call, so cancelAllTasks afterwards affects
     * only the latest batch.
     */
    public void checkDomainInParallel(Presenter presenter, List<String> list, boolean isShowError) {
        mPresenter = presenter;
        myAsyncTaskList = new ArrayList<>();
        for (String s : list) {
            // The last successful domain is skipped. For example, with list [a, b, c] and last
            // success b, only a and c are probed.
            if ((App.getSp().getLastSuccessDomain() == null || !s.equals(App.getSp().getLastSuccessDomain()))) {
                MyAsyncTask myAsyncTask = new MyAsyncTask(s, isShowError);
                myAsyncTaskList.add(myAsyncTask);
            }
        }
        for (MyAsyncTask myAsyncTask : myAsyncTaskList) {
            try {
                // execute() uses AsyncTask's default serial executor, so each task's sleep starts
                // after the previous task has enqueued. Three domains are therefore sent at about
                // 2.5, 5 and 7.5 s. An exception from one start is logged so the rest still start.
                myAsyncTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * doInBackground only schedules the request, so a task counts as finished before its reply
     * arrives.
     */
    class MyAsyncTask extends AsyncTask {
        String urlDomain;
        boolean mIsShowError;

        public MyAsyncTask(String domain, boolean isShowError) {
            urlDomain = domain;
            mIsShowError = isShowError;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                String finalUrl = "https://" + urlDomain + "/api/show-ads";
                // cancel(true) interrupts this sleep, and the catch below swallows the
                // interruption, so a cancelled task never sends.
                Thread.sleep(2500);
                Request request = new Request.Builder().addHeader("package", "free.vpn.proxy.secure").url(finalUrl).build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failure reports null. With several candidates the presenter may get
                        // several nulls and at most a few successes, in any order.
                        mPresenter.onCheckDomainResultDone(null, mIsShowError);
                        LogHelper.writeLog(urlDomain + ": " + "error");
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        try {
                            String resp = response.body().string();
                            // Only a body of exactly "ok" counts; "ok\n" or "OK" is treated as a
                            // failure.
                            if (resp.equals("ok")) {
                                domain = urlDomain;
                                App.getSp().setLastSuccessDomain(urlDomain);
                                mPresenter.onCheckDomainResultDone(resp, mIsShowError);
                                LogHelper.writeLog(urlDomain + ": " + resp);
                                // This stops tasks that have not yet sent. Requests already
                                // enqueued still complete and report to the presenter.
                                cancelAllTasks();
                            } else {
                                mPresenter.onCheckDomainResultDone(null, mIsShowError);
                                LogHelper.writeLog(urlDomain + ": " + "error");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // An error while reading the body is reported to the presenter as a
                            // failure.
                            mPresenter.onCheckDomainResultDone(null, mIsShowError);
                        }


                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }


}
