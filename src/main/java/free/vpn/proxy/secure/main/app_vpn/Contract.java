/*
 * Defines the per-app VPN screen's roles: a view that shows the app list and navigates, a
 * presenter that reacts to user and load events, and a repository that loads installed apps and
 * stores the enabled and disabled package lists.
 */
package free.vpn.proxy.secure.main.app_vpn;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface Contract {

    interface View {
        void closeFragment();

        void showAppList(List<ApplicationInfo> list, List<String> vpnAppList, List<String> listDisabledApp, boolean isVIP);

        void showVipFragment();
    }

    interface Presenter {
        void onAppListHasChanged(List<String> listAppDisabled);

        void onAppListLoadDone(List<ApplicationInfo> list);

        void onBackButtonClick();

        void onGetVipClick();

        void onViewCreated();
    }

    interface Repository {

        /**
         * Returns nothing; the loaded apps come back through presenter.onAppListLoadDone.
         */
        void getAppList(Presenter presenter);

        List<String> getListDeniedApp();

        List<String> getVPNAppList();

        List<String> getVPNAppListDisable();

        void saveVPNAppList(List<String> appList);

        void saveVPNAppListDisable(List<String> appListDisable);
    }

}
