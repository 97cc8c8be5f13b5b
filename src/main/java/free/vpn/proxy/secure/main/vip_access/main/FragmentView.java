/*
 * Shows the VIP offers screen and drives an in-app purchase through Play Billing. onCreateView
 * binds the views, fills skuList and creates the Presenter, whose onViewCreated calls
 * initVIPAccess. That method connects a BillingClient. Once setup succeeds, initPurchases queries
 * the three product ids and initOffers fills the price labels, storing each SkuDetails as the tag
 * of its tile. A tile click launches the billing flow. onPurchasesUpdated then consumes the first
 * purchase and hands its product id and token to the Presenter, which reports it and calls back
 * showSendPurchaseInfoSuccess or showSendPurchaseInfoFail.
 */
package free.vpn.proxy.secure.main.vip_access.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.main.ActivityView;
import free.vpn.proxy.secure.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class FragmentView extends Fragment implements Contract.View, PurchasesUpdatedListener, View.OnClickListener {
    Contract.Presenter mPresenter;
    BillingClient billingClient;
    /**
     * Product ids sent in the details query. initOffers matches the returned entries against the
     * same literal ids.
     */
    List<String> skuList = new ArrayList<>();
    /**
     * Set in startPurchase and read in onPurchasesUpdated, so it holds the id of the tile tapped
     * last.
     */
    String currentPurchaseId;
    ImageView ivClose;
    ConstraintLayout clOneMonth, clSixMonth, clTwelveMonth;
    SwipeRefreshLayout srl;
    TextView tv_one_month_price, tv_six_month_price, tv_six_month_discount, tv_six_month_discount_percent;
    TextView tv_twelve_month_price, tv_twelve_month_discount, tv_twelve_month_discount_percent, tvAdsPrivacyOptions;
    TextView tv_one_month_currency, tv_six_month_currency, tv_twelve_month_currency;
    View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View frgView = inflater.inflate(R.layout.fragment_update_to_vip, container, false);
        view = frgView;
        clOneMonth = view.findViewById(R.id.cl_one_month_subscribe);
        clSixMonth = view.findViewById(R.id.cl_six_month_subscribe);
        clTwelveMonth = view.findViewById(R.id.cl_12_month_subscribe);
        ivClose = view.findViewById(R.id.iv_drawer);
        // Closing goes through the presenter, which calls closeFragment on this view.
        ivClose.setOnClickListener(view1 -> {
            mPresenter.onCloseFragmentClick();
        });
        TextView tvTitle = view.findViewById(R.id.tv_title);
        // The title depends on the stored VIP flag.
        tvTitle.setText(getString(App.getSp().isVIPEnable() ? R.string.lbl_update_to_vip : R.string.lbl_get_to_vip));
        ((ActivityView) getActivity()).llActionBar.setVisibility(View.GONE);
        srl = view.findViewById(R.id.srl);
        clOneMonth.setOnClickListener(this);
        clSixMonth.setOnClickListener(this);
        clTwelveMonth.setOnClickListener(this);
        // Pull-to-refresh reaches initVIPAccess through the presenter, which builds and connects a
        // new BillingClient.
        srl.setOnRefreshListener(() -> {
            mPresenter.onStartRefresh();
        });
        tv_one_month_price = view.findViewById(R.id.tv_one_month_price);
        tv_one_month_currency = view.findViewById(R.id.tv_one_month_currency);
        tv_six_month_price = view.findViewById(R.id.tv_six_month_price);
        tv_six_month_currency = view.findViewById(R.id.tv_six_month_currency);
        tv_six_month_discount = view.findViewById(R.id.tv_six_month_discount);
        tv_six_month_discount_percent = view.findViewById(R.id.tv_six_month_discount_percent);
        tv_twelve_month_price = view.findViewById(R.id.tv_twelve_month_price);
        tv_twelve_month_currency = view.findViewById(R.id.tv_twelve_month_currency);
        tv_twelve_month_discount = view.findViewById(R.id.tv_twelve_month_discount);
        tv_twelve_month_discount_percent = view.findViewById(R.id.tv_twelve_month_discount_percent);
        // These ids must match the case labels in initOffers, or the returned offers are ignored.
        skuList.add("vpn.free.1.vpn");
        skuList.add("vpn.free.6.vpn");
        skuList.add("vpn.free.12.vpn");
        // The privacy link appears only outside the RU location and only when the consent helper
        // requires options. A click opens the form only while isShowEeaAds is set.
        if(!App.isRuLocation && App.eeaHelper.isPrivacyOptionsRequired()){
            tvAdsPrivacyOptions = view.findViewById(R.id.tv_eea_privacy);
            tvAdsPrivacyOptions.setOnClickListener(v->{
                if(App.isShowEeaAds){
                    App.eeaHelper.showPrivacyOptionForm(getActivity());
                }
            });
            tvAdsPrivacyOptions.setVisibility(View.VISIBLE);
        }

        // Created after every view is bound, because onViewCreated calls showRefresh on srl and
        // the Presenter constructor reads the host activity.
        mPresenter = new Presenter(this);
        mPresenter.onViewCreated();
        return frgView;
    }

    @Override
    public void showRefresh() {
        srl.setRefreshing(true);
    }

    @Override
    public void hideRefresh() {
        srl.setRefreshing(false);
    }


    @Override
    public void initVIPAccess() {
        // Each call builds a new client. Purchase results are routed to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(getActivity())
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                    this.onPurchasesUpdated(billingResult, list);
                }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup goes on to query products. Any other code leaves the offers
                // unloaded.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    initPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("VPNCheetah", "[onBillingSetupFinished] FAIL");
            }
        });
    }

    @Override
    public void initOffers(List<SkuDetails> skuDetailsList) {
        // Label updates are posted to the UI thread whatever thread delivers the details.
        getActivity().runOnUiThread(() -> {
            // Stays 0 until the one-month entry has been seen in the loop. The six- and
            // twelve-month cases use it as their per-month baseline.
            float oneMonthPrice = 0;
            for (SkuDetails skuDetails : skuDetailsList) {
                // Micros to units. For example, 4990000 micros gives 4.99.
                float priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0f;
                switch (skuDetails.getSku()) {
                    case "vpn.free.1.vpn": {
                        oneMonthPrice = priceAmount;
                        clOneMonth.setTag(skuDetails);
                        tv_one_month_price.setText(skuDetails.getOriginalPrice());
                        // Gives, for example, "4.99 USD/" followed by the per-period label.
                        tv_one_month_currency.setText(String.format("%.2f ", priceAmount) + skuDetails.getPriceCurrencyCode() + "/" + getString(R.string.lbl_cur_prefix));
                        break;
                    }
                    case "vpn.free.6.vpn": {
                        clSixMonth.setTag(skuDetails);
                        float priceForSixMonth = oneMonthPrice * 6;
                        tv_six_month_price.setText(skuDetails.getOriginalPrice());
                        // Per-month cost of the six-month plan. For example, 23.99 / 6 = 3.998,
                        // shown as "4.00".
                        tv_six_month_currency.setText(String.format("%.2f ", priceAmount / 6.0f) + skuDetails.getPriceCurrencyCode() + "/" + getString(R.string.lbl_cur_prefix));
                        tv_six_month_discount.setVisibility(View.GONE);
                        // Savings against six single months, rounded up. For example, with 4.99
                        // monthly, 6 × 4.99 = 29.94, and (29.94 − 23.99) / 29.94 × 100 = 19.87,
                        // which becomes 20.
                        tv_six_month_discount_percent.setText(String.format(getString(R.string.lbl_safe_money), (float) Math.ceil((priceForSixMonth - priceAmount) / priceForSixMonth * 100), "%"));
                        break;
                    }
                    case "vpn.free.12.vpn": {
                        clTwelveMonth.setTag(skuDetails);
                        float priceForTwelveMonth = oneMonthPrice * 12;
                        tv_twelve_month_price.setText(skuDetails.getOriginalPrice());
                        tv_twelve_month_currency.setText(String.format("%.2f ", priceAmount / 12.0f) + skuDetails.getPriceCurrencyCode() + "/" + getString(R.string.lbl_cur_prefix));
                        tv_twelve_month_discount.setVisibility(View.GONE);
                        // Same rule over twelve months. For example, 12 × 4.99 = 59.88 against
                        // 39.99 gives 33.22, shown as 34.
                        tv_twelve_month_discount_percent.setText(String.format(getString(R.string.lbl_save_money_12), (float) Math.ceil((priceForTwelveMonth - priceAmount) / priceForTwelveMonth * 100), "%"));
                        break;
                    }
                }


            }

        });

    }

    @Override
    public void initPurchases() {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Queried as one-time in-app products, which onPurchasesUpdated consumes after purchase.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        // The spinner is hidden only on an OK response. An error shows a toast and leaves the
        // spinner running.
        showRefresh();
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            LogHelper.writeLog("skuDetailsList size " + skuDetailsList.size());
                            initOffers(skuDetailsList);
                            hideRefresh();
                        } else {
                            try {
                                // Any exception from building or showing the toast is swallowed.
                                Toast.makeText(getContext(), billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
                            } catch (Exception ignored) {
                            }

                        }
                    }
                });
    }


    @Override
    public void startPurchase(SkuDetails skuDetails) {
        try {
            // Stored before launching because the purchase callback reports this id alongside the
            // token.
            currentPurchaseId = skuDetails.getSku();
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // The purchase outcome arrives later through onPurchasesUpdated, not from this call.
            int responseCode = billingClient.launchBillingFlow(getActivity(), flowParams).getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        try {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // Only the first purchase in the list is consumed and reported. Consuming makes
                // the same in-app product purchasable again.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(list.get(0).getPurchaseToken())
                        .build();

                // The consume result is only logged. The report to the presenter below does not
                // wait for it.
                billingClient.consumeAsync(consumeParams, (billingResult1, s) -> {
                    Log.d("VPNCheetah", "[onPurchasesUpdated] [onConsumeResponse]" + billingResult1.getDebugMessage());
                });
                // Starts the server report. Its result comes back through onPurchaseUpdateSuccess
                // or onPurchaseUpdateFail.
                mPresenter.onPurchaseUpdateDone(currentPurchaseId, list.get(0).getPurchaseToken());

            } else {
                //handle other codes
                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.lbl_fail), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {

        }
        // Logged for every outcome, including swallowed exceptions.
        Log.d("VPNCheetah", "[onPurchasesUpdated]" + billingResult.getDebugMessage());
    }

    @Override
    public void showSendPurchaseInfoSuccess() {
        try {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.lbl_success), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    @Override
    public void showSendPurchaseInfoFail() {
        try {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.lbl_fail), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    @Override
    public void closeFragment() {
        ((ActivityView) getActivity()).llActionBar.setVisibility(View.VISIBLE);
        // The action bar hidden in onCreateView is restored before popping, so the activity shows
        // it again.
        getActivity().getSupportFragmentManager().popBackStackImmediate();

    }

    @Override
    public void onClick(View view) {
        // The tag is null until initOffers has run. startPurchase wraps the launch in a try that
        // prints any exception.
        startPurchase((SkuDetails) view.getTag());
    }
}
