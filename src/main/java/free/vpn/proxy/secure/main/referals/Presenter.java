/*
 * Presenter that loads RefInfo when it is created and again on each refresh. It passes copy and
 * share clicks straight to the view.
 */
package free.vpn.proxy.secure.main.referals;

import free.vpn.proxy.secure.model.RefInfo;

public class Presenter implements Contract.Presenter {
    Contract.View mView;
    Contract.Repository repository;

    public Presenter(Contract.View view) {
        mView=view;
        repository=new Repository();
        // With the synchronous Repository, the view receives updateRefInfo before this constructor
        // returns.
        repository.getRefInfo(this);

    }

    @Override
    public void onClickCopyLink() {
        mView.copyToClipboard();
    }

    @Override
    public void onClickShareLink() {
        mView.shareLink();
    }

    @Override
    public void onRefInfoRequestDone(RefInfo refInfo) {
        // A null RefInfo is ignored, so the view keeps what it last showed.
        if(refInfo!=null)
            mView.updateRefInfo(refInfo);
    }

    @Override
    public void onRefresh() {
        repository.getRefInfo(this);
    }
}
