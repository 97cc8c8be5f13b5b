/*
 * Mediates between the VIP fragment and the purchase repository. A purchase token goes to the
 * server. On success the presenter stores the VIP flag locally, resets the last notification time
 * and shows success. When an existing account was used, it also asks the main screen's repository
 * to reload that user through the activity's presenter.
 */
package free.vpn.proxy.secure.main.vip_access.main;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.main.ActivityView;

public class Presenter implements Contract.Presenter {
    Contract.Repository repository;
    Contract.View mView;
    free.vpn.proxy.secure.main.Repository repositoryViewAcitivity;
    ActivityView viewAcitivity;
    free.vpn.proxy.secure.main.Presenter presenterViewAcitivity;

    public Presenter(Contract.View mView) {
        this.mView = mView;
        repository = new Repository();
        repositoryViewAcitivity = new free.vpn.proxy.secure.main.Repository();
        // Must run while the fragment is attached, since it casts getActivity() to ActivityView.
        // FragmentView creates it in onCreateView.
        viewAcitivity = (ActivityView) ((androidx.fragment.app.Fragment) mView).getActivity();
        // The running activity and its presenter, so a reloaded user reaches its drawer.
        presenterViewAcitivity = viewAcitivity.mPresenter;
    }

    @Override
    public void onPurchaseUpdateDone(String purchaseId, String purchaseToken) {
        repository.sendOfferToServer(this, purchaseId,purchaseToken);
    }

    @Override
    public void onPurchaseUpdateFail() {
        mView.showSendPurchaseInfoFail();
    }

    @Override
    public void onPurchaseUpdateSuccess(boolean checkPurchase) {
        if(checkPurchase){
            // Only an existing account is reloaded. A first-time purchase has already stored the
            // returned account in the repository.
            repositoryViewAcitivity.getUser(presenterViewAcitivity, App.userAccount.getAccess_token(),true,true,null);
        }
        App.getSp().setISVipEnable(true);
        // Resets the notification timestamp to 0.
        App.getSp().setLastTimeShowNotification(0);
        mView.showSendPurchaseInfoSuccess();
    }

    @Override
    public void onCloseFragmentClick() {
        mView.closeFragment();
    }

    @Override
    public void onViewCreated() {
        mView.initVIPAccess();
        // The spinner shown here is hidden by the fragment once offers load.
        mView.showRefresh();
    }

    @Override
    public void onStartRefresh() {
        mView.initVIPAccess();
    }


}
