/*
 * Links the code screen to the account lookup. A code from the view goes to the shared main
 * Repository, with this object as the callback. The result sets App.userAccount, the stored VIP
 * flag, the notification time and the server token, then refreshes the view. Both outcomes call
 * hidePB and then showVipPane, and failure adds showErrorCode.
 */
package free.vpn.proxy.secure.main.vip_access_ru.main;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.model.Account;

import java.util.Calendar;

public class Presenter implements Contract.Presenter {
    Contract.View mView;
    free.vpn.proxy.secure.main.Repository repositoryViewAcitivity;

    public Presenter(Contract.View mView) {
        this.mView = mView;
        this.repositoryViewAcitivity = new free.vpn.proxy.secure.main.Repository();
    }


    @Override
    public void onRegUserSuccess(Account user, boolean countLeftDays) {
        App.userAccount = user;
        App.getSp().setLastTimeShowNotification(0L);
        try {
            // Expiry is in seconds; VIP is on only when expiry × 1000 is later than now. A
            // non-numeric expiry throws, and the catch turns VIP off.
            App.getSp().setISVipEnable(Long.parseLong(user.getVpn_plan_exp_date()) * 1000L > Calendar.getInstance().getTimeInMillis());
            App.checkTimeLeftFreeVPN();
            // A current plan resets the notification time to 0, while an expired one stamps it
            // with the current time.
            if (Long.parseLong(user.getVpn_plan_exp_date()) * 1000L > Calendar.getInstance().getTimeInMillis()) {
                App.getSp().setLastTimeShowNotification(0L);
            } else {
                App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
            }
        } catch (Exception e) {
            App.getSp().setISVipEnable(false);
            App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
        }
        App.getSp().saveServerToken(user.getAccess_token());

        mView.hidePB();
        mView.showVipPane();
    }

    @Override
    public void onEnterCodeClick(String key) {
        mView.hideKeyboard();

        repositoryViewAcitivity.getUser(null, key, false, false, this);
    }

    @Override
    public void onRegUserFail(String message) {
        App.userAccount = null;
        App.getSp().setLastTimeShowNotification(Calendar.getInstance().getTimeInMillis());
        mView.hidePB();
        mView.showVipPane();
        mView.showErrorCode();
    }

    @Override
    public void onRegUserDone() {
    }

}
