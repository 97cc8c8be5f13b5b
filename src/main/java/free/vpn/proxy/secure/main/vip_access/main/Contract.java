/*
 * Declares the three roles of the VIP purchase screen. A View shows offers and runs billing, a
 * Presenter reacts to view events and purchase outcomes, and a Repository reports a purchase to
 * the backend and answers back through the Presenter.
 */
package free.vpn.proxy.secure.main.vip_access.main;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface Contract {
    public interface Presenter {

        void onPurchaseUpdateDone(String purchaseId, String purchaseToken);

        void onPurchaseUpdateFail();

        /**
         * checkPurchase is true when the purchase was reported under an existing account, which
         * makes the Presenter reload that user.
         */
        void onPurchaseUpdateSuccess(boolean checkPurchase);

        void onCloseFragmentClick();

        void onViewCreated();

        void onStartRefresh();

    }

    public interface Repository {

        /**
         * Delivers its outcome asynchronously through onPurchaseUpdateSuccess or
         * onPurchaseUpdateFail on the given presenter.
         */
        void sendOfferToServer(Presenter presenter, String purId, String purToken);

    }

    public interface View {

        void showRefresh();

        void hideRefresh();

        void initVIPAccess();

        void initOffers(List<SkuDetails> listOffers);

        void initPurchases();

        void startPurchase(SkuDetails skuDetails);

        void showSendPurchaseInfoSuccess();

        void showSendPurchaseInfoFail();

        void closeFragment();

    }
}
