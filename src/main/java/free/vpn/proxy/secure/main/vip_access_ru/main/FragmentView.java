/*
 * Shows a screen where the user either enters an eight-character code or buys one inside an
 * embedded WebView, then shows the resulting VIP status. Code entry, by button or by the
 * keyboard's done action, passes the text to a Presenter, shows a progress bar and disables the
 * enter button. The Presenter later calls back hidePB and showVipPane, and also showErrorCode on
 * failure. In the WebView, a payment success URL yields a code from its last eight characters,
 * which enters the same Presenter path after a delay. The isBuyClick flag links that path to
 * showVipPane, which clears it on each call.
 */
package free.vpn.proxy.secure.main.vip_access_ru.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.main.ActivityView;
import free.vpn.proxy.secure.utils.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentView extends Fragment implements View.OnClickListener, Contract.View {
    TextView tvABTitle;
    ProgressBar pb;
    Button btnExpand;
    Button btnExpand1;
    Button btnBuy;
    WebView wv;
    ConstraintLayout cl1;
    ConstraintLayout cl2;
    ConstraintLayout clMain;
    EditText etPromoCode;

    Contract.Presenter mPresenter;
    /**
     * Set only when a payment success URL is seen; the next showVipPane reads it and resets it.
     */
    boolean isBuyClick = false;

    public FragmentView() {

    }

    @Override
    public void onClick(View v) {
        // Either buy button swaps all three panes for the WebView and loads the purchase page. The
        // only other view registered with this listener, button3, runs the code check.
        if (v.getId() == R.id.button4 || v.getId() == R.id.button31) {
            clMain.setVisibility(View.GONE);
            cl1.setVisibility(View.GONE);
            cl2.setVisibility(View.GONE);
            wv.setVisibility(View.VISIBLE);
            wv.loadUrl("https://connectdim.ru/#/buy-code");
        } else {
            checkCodeAndAuth();
        }
    }

    void checkCodeAndAuth() {
        // Only exactly 8 characters pass, and spaces count because the text is not trimmed. A 7-
        // or 9-character entry shows the error toast and re-enables the button without calling the
        // presenter.
        if (etPromoCode.getText().toString().length() == 8) {
            mPresenter.onEnterCodeClick(etPromoCode.getText().toString());
            Toast.makeText(getContext(), "Проверяем код ...", Toast.LENGTH_LONG).show();
            // The progress bar hides both panes until a presenter callback calls hidePB. The
            // button stays disabled until showErrorCode or a failed length check re-enables it.
            showPB();
            lockButtonEnterCode();
        } else {
            Toast.makeText(getContext(), "Неверный или недействительный код!", Toast.LENGTH_SHORT).show();
            unlockButtonEnterCode();
        }
    }

    public void lockButtonEnterCode() {
        btnExpand.setEnabled(false);
    }

    public void unlockButtonEnterCode() {
        btnExpand.setEnabled(true);
    }


    void openInCustomTabs(String urls) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_update_to_vip_ru, container, false);
        ((ActivityView) requireActivity()).llActionBar.setVisibility(View.GONE);
        // Closing the screen also shows the activity's action bar again, which was hidden just
        // above.
        root.findViewById(R.id.iv_drawer).setOnClickListener(v -> closeFragment());
        tvABTitle = root.findViewById(R.id.tv_title);
        tvABTitle.setText(getString(App.getSp().isVIPEnable() ? R.string.lbl_update_to_vip : R.string.lbl_get_to_vip));
        cl1 = root.findViewById(R.id.cl_enter_code);
        cl2 = root.findViewById(R.id.cl_vip_enable);
        clMain = root.findViewById(R.id.constraintLayout7);

        wv = root.findViewById(R.id.webView);
        // The purchase page runs with JavaScript, script-opened windows, DOM storage and content
        // access enabled, under a fixed desktop Firefox user agent.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowContentAccess(true);
        wv.getSettings().setUserAgentString("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:109.0) Gecko/20100101 Firefox/116.0");
        btnBuy =  root.findViewById(R.id.button4);
        btnExpand = root.findViewById(R.id.button3);
        btnExpand1 = root.findViewById(R.id.button31);
        pb = root.findViewById(R.id.progressBar2);
        btnExpand.setOnClickListener(this);
        btnExpand1.setOnClickListener(this);
        btnBuy.setOnClickListener(this);
        etPromoCode = root.findViewById(R.id.et_promocode);
        // Asks the keyboard for plain text with sentence capitalisation.
        etPromoCode.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        etPromoCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is consumed; returning false leaves other editor actions to
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkCodeAndAuth();
                    return true;
                }
                return false;
            }
        });

        // Runs before the presenter exists, which is possible because it uses only the bound
        // views, the stored VIP flag and the activity.
        showVipPane();
        mPresenter = new Presenter(this);

        // Set when a "bank" link was handed to an external app instead of the WebView
        final boolean[] isOpenedWithIntent = {false};
        // Every navigation is intercepted and returns true, so a page loads here only through the
        // explicit loadUrl below.
        wv.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogHelper.writeLog("[shouldOverrideUrlLoading] " + url);
                if (url.contains("bank")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // REQUIRE_NON_BROWSER makes startActivity throw ActivityNotFoundException
                        // when only a browser could open the URL, which sends the URL to the
                        // fallback below.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
                        startActivity(intent);
                        isOpenedWithIntent[0] = true;
                    } catch (ActivityNotFoundException anf) {
                        isOpenedWithIntent[0] = false;
                        url = url.replaceFirst("bank[^:]*:", "https:");
                    }
                }
                if (url.contains("success-paymant")) {
                    // The last 8 characters of the success URL are the purchased code
                    String token = url.substring(url.length() - 8, url.length());
                    // Setting this makes the next showVipPane hide the code and VIP panes, leaving
                    // the purchase flow on screen. The code is checked 3 s later without blocking the
                    // UI thread, if the screen is still shown.
                    isBuyClick = true;
                    wv.postDelayed(() -> {
                        if (isAdded()) mPresenter.onEnterCodeClick(token);
                    }, 3000);
                }
                // After a successful hand-off nothing loads in the WebView. The flag is then
                // cleared so the next URL is judged fresh.
                if (!isOpenedWithIntent[0]) {
                    wv.loadUrl(url);
                }
                isOpenedWithIntent[0] = false;
                return true;
            }
        });
        wv.setWebChromeClient(new WebChromeClient());

        return root;
    }

    @Override
    public void showErrorCode() {
        // Shows the same message as the failed length check; re-enabling the button lets the user
        // try again.
        Toast.makeText(getContext(), "Неверный или недействительный код!", Toast.LENGTH_SHORT).show();
        unlockButtonEnterCode();
    }

    @Override
    public void showPB() {
        // Hides only the two panes; clMain keeps whatever visibility it had.
        cl1.setVisibility(View.GONE);
        cl2.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public void hidePB() {
        // Shows both panes; showVipPane, which the presenter calls next, then hides whichever does
        // not apply.
        cl1.setVisibility(View.VISIBLE);
        cl2.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
    }

    @Override
    public void showVipPane() {
        // Refreshes the title and the activity's user info from current state, then picks a pane.
        // With VIP it shows status pane cl2 with the expiry text, without VIP it shows code pane
        // cl1, and right after a payment success it shows neither.
        tvABTitle.setText(getString(App.getSp().isVIPEnable() ? R.string.lbl_update_to_vip : R.string.lbl_get_to_vip));
        ((ActivityView) getActivity()).showUserInfo();
        if (App.getSp().isVIPEnable()) {
            if (!isBuyClick) {
                cl2.setVisibility(View.VISIBLE);
                cl1.setVisibility(View.GONE);
            } else {
                clMain.setVisibility(View.GONE);
                cl2.setVisibility(View.GONE);
                cl1.setVisibility(View.GONE);
            }
            // Expiry is stored in seconds, hence the multiplication by 1000, so 90 becomes 90000
            // ms. If parsing fails, the calendar keeps the current time.
            Calendar instance = Calendar.getInstance();
            try {
                instance.setTimeInMillis(Long.parseLong(App.userAccount.getVpn_plan_exp_date()) * 1000L);
            } catch (Exception e) {
            }
            ((TextView) cl2.findViewById(R.id.textView21))
                    .setText(String.format(getResources().getString(R.string.vip_n_05_06_2021_19_00), new SimpleDateFormat("dd.MM.yyyy HH:mm").format(instance.getTime())) + "\n" +
                            "\n" + "Вы сможете продлить Vip-статус,\n" + "когда он кончится");
        } else {
            if (!isBuyClick) {
                cl2.setVisibility(View.GONE);
                cl1.setVisibility(View.VISIBLE);
            } else {
                cl2.setVisibility(View.GONE);
                cl1.setVisibility(View.GONE);
            }
        }
        // Cleared on every call, so a purchase hides the panes for one refresh only.
        isBuyClick = false;
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        // A new View stands in when nothing has focus, so view is never null when its window token
        // is read.
        if (view == null) {
            view = new View(getActivity());
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    public void closeFragment() {
        ((ActivityView) getActivity()).llActionBar.setVisibility(View.VISIBLE);
        // Pops the back stack at once, after restoring the action bar that onCreateView hid.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

}
