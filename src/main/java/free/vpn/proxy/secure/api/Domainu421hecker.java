/*
 * Probes a fixed list of hosts in parallel to find one that answers a health check, and records
 * the winner in the static domain field and in saved preferences. getDomainInParallel must run
 * first because it builds the task list that cancelAllTasks walks. Each task pauses, then queues
 * an asynchronous HTTP request whose callback reports back to the Presenter, once per probed host.
 */
package free.vpn.proxy.secure.api;

import android.os.AsyncTask;
import android.util.Log;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.main.Presenter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Domainu421hecker {
    public static String urlsDoc = "https://telegra.ph/example-page";
    public static List<String> domains = new ArrayList();
    public static int currentIndex = 0;
    public static String domain;

    /**
     * Appends the seven hosts to the shared static list and selects the entry at currentIndex,
     * which is 0 unless changed, so the first host.
     */
    public Domainu421hecker() {
        domains.add("vpn2.node-a.example");
        domains.add("node-b.example");
        domains.add("node-c.example");
        domains.add("node-d.example");
        domains.add("node-e.example");
        domains.add("node-f.example");
        domains.add("node-g.example");
        Domainu421hecker.domain = Domainu421hecker.domains.get(Domainu421hecker.currentIndex);
    }

    private OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .build();

    List<MyAsyncTask> myAsyncTaskList;
    Presenter mPresenter;

    /**
     * Re-reads the host at currentIndex, so callers move the index before calling this.
     */
    public static void setDomain() {
        domain = domains.get(currentIndex);
    }

    /**
     * This method loops through the domain list and sends parallel requests to each one
     */
    public void getDomainInParallel(Presenter presenter) {
        this.mPresenter = presenter;
        myAsyncTaskList = new ArrayList<>();
        for (String urlDomain : domains) {
            // The host saved after an earlier success is left out, so with seven hosts and one
            // saved, six tasks are started.
            if (App.getSp().getLastSuccessDomain() != null) { // not check domain saved in sp
                if (urlDomain.equals(App.getSp().getLastSuccessDomain()))
                    continue;
            }
            MyAsyncTask myAsyncTask = new MyAsyncTask(urlDomain);
            myAsyncTaskList.add(myAsyncTask);
        }
        // All tasks are created before any is started, so the list is complete if an early
        // response calls cancelAllTasks.
        for (MyAsyncTask asyncTask : myAsyncTaskList) {
            try {
                // AsyncTask.execute throws IllegalStateException for a task that is already
                // running or finished; such errors are ignored here.
                asyncTask.execute();
            } catch (Exception e) {
            }
        }
    }

    public void cancelAllTasks() {
        for (MyAsyncTask asyncTask : myAsyncTaskList) {
            // Passing true interrupts a task still sleeping in doInBackground.
            asyncTask.cancel(true);
        }
    }



    class MyAsyncTask extends AsyncTask {

        String urlDomain;

        public MyAsyncTask(String urlDomain) {
            this.urlDomain = urlDomain;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                String url = "https://" + urlDomain + "/api/checker";
                Thread.sleep(500); // half-second pause before each request

                Request request = new Request.Builder().addHeader("package", "free.vpn.proxy.secure").url(url).build();
                // enqueue returns at once, so doInBackground finishes while the request runs and
                // the callbacks fire on OkHttp's threads.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        mPresenter.onCheckDomainResultDone(null);
                        Log.d("this", urlDomain + ": error");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Only a body of exactly "ok" counts as success; any other body or a
                            // read error reports null to the Presenter.
                            if (response.body().string().equals("ok")) {
                                domain = urlDomain;
                                App.getSp().setLastSuccessDomain(urlDomain);
                                mPresenter.onCheckDomainResultDone("ok");
                                Log.d("this", urlDomain + ": ok");
                                // The first host to succeed cancels every task, including those
                                // whose sleep has not ended.
                                cancelAllTasks();
                            } else {
                                mPresenter.onCheckDomainResultDone(null);
                                Log.d("this", urlDomain + ": error");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mPresenter.onCheckDomainResultDone(null);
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
