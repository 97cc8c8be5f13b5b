/*
 * Declares the three roles of the code-entry screen: a view that shows progress, errors and panes,
 * and a presenter that handles code entry and registration results.
 */
package free.vpn.proxy.secure.main.vip_access_ru.main;

import free.vpn.proxy.secure.model.Account;

public interface Contract {
    interface Repository {

    }

    interface Presenter {
        void onRegUserSuccess(Account user, boolean countLeftDays);

        void onEnterCodeClick(String key);

        public void onRegUserFail(String message);
        public void onRegUserDone();

    }

    interface View {
        void showErrorCode();

        void showPB();

        void hidePB();

        void showVipPane();

        void hideKeyboard();

    }

}
