/*
 * Answers getRefInfo at once, on the caller's thread, with a fixed RefInfo holding the text
 * "referal link" and the count 3.
 */
package free.vpn.proxy.secure.main.referals;

import free.vpn.proxy.secure.model.RefInfo;

public class Repository implements Contract.Repository {
    @Override
    public void getRefInfo(Contract.Presenter presenter) {
        RefInfo refInfo=new RefInfo("referal link",3);
        presenter.onRefInfoRequestDone(refInfo);
    }

    @Override
    public void sendRefInfo() {

    }
}
