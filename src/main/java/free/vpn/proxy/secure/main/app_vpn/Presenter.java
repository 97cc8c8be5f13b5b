/*
 * Connects FragmentView to Repository: onViewCreated starts the background load, and
 * onAppListLoadDone joins the loaded apps with the stored package lists and VIP flag for the view.
 * Switch changes are saved straight back, and navigation clicks go straight to the view.
 */
package free.vpn.proxy.secure.main.app_vpn;

import android.content.pm.ApplicationInfo;

import free.vpn.proxy.secure.App;

import java.util.List;

public class Presenter implements Contract.Presenter {
    Contract.View mView;
    Contract.Repository repository;

    public Presenter(Contract.View mView) {
        this.mView = mView;
        repository = new Repository();
    }

    @Override
    public void onAppListHasChanged(List<String> listApps) {
        // The whole disabled list is rewritten on every toggle.
        repository.saveVPNAppListDisable(listApps);
    }

    @Override
    public void onAppListLoadDone(List<ApplicationInfo> list) {
        List<String> vpnAppList = repository.getVPNAppList();
        // Runs on the repository's worker thread; stored lists may be null, which AppAdapter turns
        // into empty lists.
        mView.showAppList(list, vpnAppList, repository.getVPNAppListDisable(), App.getSp().isVIPEnable());
    }

    @Override
    public void onBackButtonClick() {
        mView.closeFragment();
    }

    @Override
    public void onGetVipClick() {
        mView.showVipFragment();
    }

    @Override
    public void onViewCreated() {
        repository.getAppList(this);
    }
}
