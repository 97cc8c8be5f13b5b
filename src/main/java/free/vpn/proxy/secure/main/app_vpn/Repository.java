package free.vpn.proxy.secure.main.app_vpn;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import free.vpn.proxy.secure.App;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads installed apps on a new thread, keeping only those with a launch intent, saves their
 * package names, then hands the apps to the presenter from that thread. The enabled and disabled
 * package lists are stored as JSON strings through App.getSp() and read back with Gson.
 */
public class Repository implements Contract.Repository {
    @Override
    public void getAppList(final Contract.Presenter presenter) {
        // Each call starts its own thread, and the presenter callback runs on it rather than on
        // the UI thread.
        new Thread(() -> {
            final List<ApplicationInfo> list = new ArrayList<>();

            final PackageManager pkgManager = App.getAppContext().getPackageManager();
            List<String> packageNames = new ArrayList<>();
            for (ApplicationInfo app : App.getAppContext().getPackageManager().getInstalledApplications(0)) {
                try {
                    // Apps with no launcher entry are skipped; only launchable ones are listed.
                    if (pkgManager.getLaunchIntentForPackage(app.packageName) == null || pkgManager.getLaunchIntentForPackage(app.packageName).equals("")) {
                    } else {
                        list.add(app);
                        packageNames.add(app.packageName);
                    }
                } catch (Exception e) {
                    // A failure on one app drops only that app and the loop continues.
                    e.printStackTrace();
                }
            }
            // The saved list is replaced on each load with the apps found this time.
            saveVPNAppList(packageNames);
            if (presenter != null) {
                presenter.onAppListLoadDone(list);
            }

        }).start();
    }

    @Override
    public List<String> getListDeniedApp() {
        // Always returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public List<String> getVPNAppList() {
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        if (App.getSp().getAppList() == null) {
            // Null means nothing has been saved yet; callers receive null, not an empty list.
            return null;
        } else {
            return gson.fromJson(App.getSp().getAppList(), type);
        }
    }

    @Override
    public List<String> getVPNAppListDisable() {
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>() {
        }.getType();
        // Returns null whenever the stored enabled list is absent; otherwise it parses the stored
        // disabled-list JSON.
        if (App.getSp().getAppList() == null) {
            return null;
        } else {
            return gson.fromJson(App.getSp().getAppListDisable(), type);
        }
    }

    @Override
    public void saveVPNAppList(List<String> apps) {
        Gson gson = new Gson();
        App.getSp().setAppList(gson.toJson(apps));
    }

    @Override
    public void saveVPNAppListDisable(List<String> listApps) {
        Gson gson = new Gson();
        App.getSp().setAppListDisable(gson.toJson(listApps));
    }

}
