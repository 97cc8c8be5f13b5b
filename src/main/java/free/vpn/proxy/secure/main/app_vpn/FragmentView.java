/*
 * Runs the per-app VPN screen: it builds the views, creates a Presenter and asks it to load apps.
 * When the presenter calls showAppList from the loading thread, it switches to the UI thread to
 * add a VIP header and install an AppAdapter. Search text goes to the adapter's filter, and the
 * switch callback hands the adapter's disabled list to the presenter for saving. The activity's
 * action bar is hidden while the screen is open and restored on close; VIP status decides whether
 * search is offered and which header pane shows.
 */
package free.vpn.proxy.secure.main.app_vpn;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.main.ActivityView;
import free.vpn.proxy.secure.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FragmentView extends Fragment implements Contract.View {
    ListView listView;
    RelativeLayout rlSearch;
    EditText etSearch;
    TextView tvHeader;
    ImageView ivBack;
    ProgressBar pb;
    Contract.Presenter mPresenter;
    AppAdapter mAppAdapter;

    @Override
    public void closeFragment() {
        ((ActivityView) getActivity()).llActionBar.setVisibility(View.VISIBLE);
        // The action bar is made visible before popping, so the underlying screen gets it back.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    public FragmentView() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_list, container, false);
        listView = view.findViewById(R.id.lv_servers);
        listView.setTextFilterEnabled(true);
        tvHeader = view.findViewById(R.id.tv_title);
        tvHeader.setText(R.string.menu_vpn);
        ivBack = view.findViewById(R.id.iv_drawer);

        // The lambda reads mPresenter at click time, so assigning it on the next line is enough.
        ivBack.setOnClickListener(view1 -> mPresenter.onBackButtonClick());
        mPresenter = new Presenter(this);
        // Search is wired only for VIP users; otherwise etSearch stays null, which the check in
        // showAppList handles.
        if (App.getSp().isVIPEnable()) {
            rlSearch = view.findViewById(R.id.rl_search);
            rlSearch.setVisibility(View.VISIBLE);
            etSearch = view.findViewById(R.id.et_search);
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // mAppAdapter is assigned only after the background load finishes; text typed
                    // before then is applied when the list arrives.
                    if (mAppAdapter != null) mAppAdapter.getFilter().filter(s);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        pb = view.findViewById(R.id.pb);
        // Starts the background load; showAppList arrives later from a worker thread.
        mPresenter.onViewCreated();

        ((ActivityView) getActivity()).llActionBar.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void showAppList(final List<ApplicationInfo> mListApp, final List<String> vpnAppList, final List<String> vpnAppListDisable, final boolean isVIP) {

        try {
            // The caller is the repository's worker thread, so UI work is posted here; if the
            // fragment is detached, getActivity() returns null and the exception is swallowed,
            // leaving the list unshown.
            getActivity().runOnUiThread(() -> {
                View headerView = getLayoutInflater().inflate(R.layout.app_item_header, null);

                final ConstraintLayout mvip = headerView.findViewById(R.id.cl_vip_pane);
                final ConstraintLayout mnvip = headerView.findViewById(R.id.cl_open_vip_access);
                final ConstraintLayout vgetvip = headerView.findViewById(R.id.cl_open_vip_access);

                // Tapping the header pane leads to the VIP screen, the same as the button.
                vgetvip.setOnClickListener(v -> mPresenter.onGetVipClick());

                final Button go_to_vip = headerView.findViewById(R.id.btn_continue_vip);
                if (Utils.isRuLocale()) {
                    go_to_vip.setVisibility(View.GONE);
                }
                go_to_vip.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mPresenter.onGetVipClick();
                    }
                });
                // The header occupies the first list row, ahead of the adapter's items.
                listView.addHeaderView(headerView);

                // The callback reads mAppAdapter when clicked, after this assignment, and sends
                // its disabled list to the presenter, which saves it whole.
                mAppAdapter = new AppAdapter(FragmentView.this.getContext(), R.layout.app_item, mListApp, vpnAppList, vpnAppListDisable, v -> mPresenter.onAppListHasChanged(mAppAdapter.getVPNAppDisable()), listView);
                listView.setAdapter(mAppAdapter);
                // Applies any search text typed before the list finished loading.
                if (etSearch != null && etSearch.length() > 0) mAppAdapter.getFilter().filter(etSearch.getText());
                // Exactly one of the two panes is visible, chosen by VIP status.
                mvip.setVisibility(App.getSp().isVIPEnable() ? View.VISIBLE : View.GONE);
                mnvip.setVisibility(App.getSp().isVIPEnable() ? View.GONE : View.VISIBLE);
                if (App.userAccount != null) {
                    // Expiry date is stored in seconds
                    Calendar calendar = Calendar.getInstance();
                    // The stored value is in seconds, so it is multiplied by 1000; "1700000000"
                    // becomes 1,700,000,000,000 ms.
                    calendar.setTimeInMillis(Long.parseLong(App.userAccount.getVpn_plan_exp_date()) * 1000L);
                    ((TextView) mvip.findViewById(R.id.textView29)).setText(String.format(this.getResources().getString(R.string.vip_n_05_06_2021_19_00), new SimpleDateFormat("dd.MM.yyyy HH:mm").format(calendar.getTime())));
                }
                // The spinner is hidden only once the list and header are in place.
                pb.setVisibility(View.GONE);
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void showVipFragment() {
        // When Utils.isRuLocale() is true, a different VIP screen opens.
        if (Utils.isRuLocale()) {
            ((ActivityView) getActivity()).openVIPAccessRU();
        } else {
            ((ActivityView) getActivity()).openVIPAccess();
        }
    }
}
