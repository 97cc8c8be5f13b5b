/*
 * Declares the referral screen's contract. The view copies, shares and shows RefInfo. The
 * presenter handles those clicks and refreshes, and the repository fetches RefInfo and reports
 * back through onRefInfoRequestDone.
 */
package free.vpn.proxy.secure.main.referals;

import free.vpn.proxy.secure.model.RefInfo;

public interface Contract {
    interface Repository{
        public void getRefInfo(Presenter presenter);
        public void sendRefInfo();
    }
    interface Presenter{
        public void onClickCopyLink();
        public void onClickShareLink();
        public void onRefresh();
        public void onRefInfoRequestDone(RefInfo refInfo);
    }
    interface View{
        public void copyToClipboard();
        public void shareLink();
        public void updateRefInfo(RefInfo refInfo);
    }

}
