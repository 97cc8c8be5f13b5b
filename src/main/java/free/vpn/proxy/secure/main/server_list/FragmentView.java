/*
 * Shows the server list screen with three tab buttons, an optional search box, a VIP pane and a
 * swipe-to-refresh list, and forwards every click and keystroke to a Presenter it creates in
 * onCreateView. The presenter calls back through the Contract.View methods to show lists, switch
 * tab highlighting, toggle the progress and empty labels and close the screen. Rows come from
 * ServersAdapter, which passes row clicks back to onClick here. Ping results arrive from a worker
 * thread, so the methods that handle them post to the UI thread through the Activity kept in
 * mContext between onAttach and onDetach.
 */
package free.vpn.proxy.secure.main.server_list;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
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
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.main.ActivityView;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class FragmentView extends Fragment implements Contract.View, View.OnClickListener {

    /**
     * Set in onAttach only when the context is an Activity and cleared in onDetach; closeFragment,
     * showVipFragment and the runOnUiThread calls all go through it.
     */
    private Activity mContext;
    Contract.Presenter mPresenter;
    TextView tvPingTimeHeader;
    TextView tvFast, tvFree, tvFavorite;
    ProgressBar pb;
    View viewHeader;
    EditText etSearch;
    public TextView tvEmptyList;
    boolean mIsVip;
    SwipeRefreshLayout srl;
    ImageView ivBack;
    ConstraintLayout clContinue, clOpenVipAccessFragment, clGetVip;
    ListView listView;
    ServersAdapter mServersAdapter;
    /**
     * Read from the "free" argument; when true, the free tab is selected right after the
     * presenter's first load.
     */
    boolean isFreeTabDefault = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_server_list, container, false);


        listView = rootView.findViewById(R.id.lv_servers);
        listView.setTextFilterEnabled(true);
        // getArguments() must be non-null here, so whoever creates this fragment has to set an
        // arguments bundle; a bundle without the "free" key reads as false.
        isFreeTabDefault = getArguments().getBoolean("free", false);

        clOpenVipAccessFragment = rootView.findViewById(R.id.cl_open_vip_access);
        clOpenVipAccessFragment.setOnClickListener(view -> {
            mPresenter.onGetVipClick();
        });

        // tvFast is bound to tv_free2, and its click shows the whole list through onAllTabClick,
        // while tvFree narrows the list to type-1 servers.
        tvFast = rootView.findViewById(R.id.tv_free2);
        tvFree = rootView.findViewById(R.id.tv_free);
        tvFavorite = rootView.findViewById(R.id.tv_favorites);
        tvEmptyList = rootView.findViewById(R.id.tv_empty_list);
        pb = rootView.findViewById(R.id.pb);

        tvFast.setOnClickListener(view -> {
            mPresenter.onAllTabClick();
        });
        tvFree.setOnClickListener(view -> {
            mPresenter.onFreeTabClick();
        });
        tvFavorite.setOnClickListener(view -> {
            mPresenter.onFavoriteClick();
        });

        srl = rootView.findViewById(R.id.srl);

        // The search box is shown and wired only when VIP is enabled; otherwise etSearch stays
        // null and no filtering is triggered. Each text change goes from the presenter to
        // filterList and then to the adapter's filter, so it relies on showServerList having
        // already created mServersAdapter.
        if (App.getSp().isVIPEnable()) {
            RelativeLayout rl = rootView.findViewById(R.id.rl_search_server_list);
            rl.setVisibility(View.VISIBLE);
            etSearch = rootView.findViewById(R.id.et_search);
            etSearch.setEnabled(true);

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    mPresenter.onSearchFieldChange(charSequence.toString());
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        clContinue = rootView.findViewById(R.id.cl_vip_pane);
        // Looks up the same id as clOpenVipAccessFragment, so both fields refer to one view, which
        // showVIPPane shows or hides.
        clGetVip = rootView.findViewById(R.id.cl_open_vip_access);

        Button btnContinue = rootView.findViewById(R.id.btn_continue_vip);

        if (Utils.isRuLocale())
            btnContinue.setVisibility(View.GONE);

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.onGetVipClick();
            }
        });

        // The presenter is created only after every view field is bound, because onViewCreated can
        // call straight back into showVIPPane and, with a cached list, into showServerList and the
        // tab methods before this method returns.
        mPresenter = new Presenter(this);
        mPresenter.onViewCreated();

        srl.setOnRefreshListener(() -> {
            mPresenter.onServerListRefreshing();
        });

        // Runs after onViewCreated so that App.mServerList is normally set before filtering. If it
        // is still null because the first network load is in flight, filterServers throws inside
        // onFreeTabClick and the empty label is shown instead. The later network result then runs
        // onAllTabClick, which shows the All tab.
        if(isFreeTabDefault)
        {
            mPresenter.onFreeTabClick();
        }
        return rootView;
    }

    @Override
    public void closeFragment() {
        try {
            ((ActivityView) mContext).openMainStartFragment();
        } catch (Exception ee) {
        }
    }

    @Override
    public void filterList(String text) {
        mServersAdapter.getFilter().filter(text);
    }

    /**
     * Returns the live row for an adapter position when it is on screen, and otherwise a freshly
     * built, detached row from the adapter. Example: first visible position 4 with 6 children
     * covers positions 4..9, so pos 7 returns child index 3 and pos 12 builds a new view. Changes
     * to a detached row are not displayed; that row shows its ping only when it scrolls into view
     * and the adapter reads the value from the Server.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        try {
            if (pos < firstListItemPosition || pos > lastListItemPosition) {
                return listView.getAdapter().getView(pos, null, listView);
            } else {
                final int childIndex = pos - firstListItemPosition;
                return listView.getChildAt(childIndex);
            }
        } catch (Exception ex) {
            // If building the row fails, this falls back to the child lookup, which gives null for
            // an off-screen position.
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    @Override
    public void invalidateServerAutoChooserView(boolean isActive) {
        try {
            // Shows or hides imageView25 in the header row to match isActive; until showServerList
            // has inflated the header, viewHeader is null and the call does nothing.
            ImageView ivAutoChoose = viewHeader.findViewById(R.id.imageView25);
            ivAutoChoose.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception ex) {
        }
    }

    /**
     * Called from the ping thread in Presenter.pingServers once per server, so the view work is
     * posted to the UI thread. position indexes the presenter's list, and the header count is
     * added because ListView positions include header views: with the one header, server 0 is list
     * position 1.
     */
    @Override
    public void invalidateServerItem(int position, Server server, int min) {
        try {
            mContext.runOnUiThread(() -> {
                try {
                    View rowView = getViewByPosition(position + listView.getHeaderViewsCount(), listView);
                    TextView tvPingTime = rowView.findViewById(R.id.tv_server_ping_time);

                    tvPingTime.setVisibility(View.VISIBLE);

                    // The ping label is made visible even when there is no ping time; in that case
                    // Integer.valueOf throws before the tint is set, and the catch leaves the icon
                    // unchanged.
                    if (server.getPingTime() != null) {
                        tvPingTime.setText(server.getPingTime() + "ms");
                    }
                    ((ImageView) rowView.findViewById(R.id.iv_server_signal))
                            .setColorFilter(Utils.getColorBySignalStrongPercent(Integer.valueOf(server.getPingTime()), mContext), PorterDuff.Mode.SRC_IN);

                    rowView.invalidate();
                } catch (Exception ex) {
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mContext = (Activity) context;
        }
    }

    /**
     * Row clicks arrive here through ServersAdapter.onClick. The row's tag is its Server, and the
     * flag drawable shown in the row is stored on it before the presenter records it as
     * App.currentServer and closes the screen.
     */
    @Override
    public void onClick(View view) {
        Server mServer = (Server) view.getTag();
        mServer.setImage(((ImageView) view.findViewById(R.id.iv_server_image)).getDrawable());
        mPresenter.onServerHasChoosed(mServer, mIsVip);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mContext = null;
    }

    /**
     * Only ever shows the label; showServerList hides it again.
     */
    @Override
    public void showEmptyServerListLabel() {
        tvEmptyList.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(String msg) {
        try {
            Toast mToast = Toast.makeText(mContext, msg, Toast.LENGTH_LONG);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        } catch (Exception ee) {
        }
    }

    /**
     * Each of the three tab methods gives the chosen tab the blue round background with white text
     * and resets the other two to the white background with black text.
     */
    @Override
    public void showFastTab() {
        try {
            mContext.runOnUiThread(() -> {
                try {
                    tvFast.setBackgroundResource(R.drawable.round_button_blue);
                    tvFast.setTextColor(mContext.getResources().getColor(R.color.white));

                    tvFree.setBackgroundResource(R.drawable.round_button_white_1);
                    tvFree.setTextColor(mContext.getResources().getColor(R.color.black));

                    tvFavorite.setBackgroundResource(R.drawable.round_button_white_1);
                    tvFavorite.setTextColor(mContext.getResources().getColor(R.color.black));
                } catch (Exception ex) {
                }
            });
        } catch (Exception ex) {
        }
    }

    @Override
    public void showFavoriteTab() {
        mContext.runOnUiThread(() -> {
            try {
                tvFavorite.setBackgroundResource(R.drawable.round_button_blue);
                tvFavorite.setTextColor(getResources().getColor(R.color.white));

                tvFast.setBackgroundResource(R.drawable.round_button_white_1);
                tvFast.setTextColor(getResources().getColor(R.color.black));

                tvFree.setBackgroundResource(R.drawable.round_button_white_1);
                tvFree.setTextColor(getResources().getColor(R.color.black));
            } catch (Exception ex) {
            }
        });
    }

    @Override
    public void showFreeTab() {
        mContext.runOnUiThread(() -> {
            try {
                tvFree.setBackgroundResource(R.drawable.round_button_blue);
                tvFree.setTextColor(getResources().getColor(R.color.white));

                tvFast.setBackgroundResource(R.drawable.round_button_white_1);
                tvFast.setTextColor(getResources().getColor(R.color.black));

                tvFavorite.setBackgroundResource(R.drawable.round_button_white_1);
                tvFavorite.setTextColor(getResources().getColor(R.color.black));
            } catch (Exception ex) {
            }
        });
    }

    /**
     * Also ends the swipe-refresh animation, so the presenter's success and error paths clear both
     * indicators.
     */
    @Override
    public void hidePB() {
        srl.setRefreshing(false);
        pb.setVisibility(View.GONE);
    }

    @Override
    public void showPB() {
        pb.setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new adapter for every list shown, so switching tabs or refreshing rebuilds all rows
     * and reloads the favourites set. The automatic-choice header is inflated and added only while
     * the header count is 0, so repeated calls keep a single header. A null list leaves the
     * current adapter in place but still hides the empty label.
     */
    @Override
    public void showServerList(List<Server> mListServer) {
        tvEmptyList.setVisibility(View.GONE);
        if (mListServer != null) {
            try {
                mServersAdapter = new ServersAdapter(mContext, R.layout.server_item, mListServer, this, listView);

                if (listView.getHeaderViewsCount() == 0) {
                    viewHeader = getLayoutInflater().inflate(R.layout.server_item_header, null);
                    tvPingTimeHeader = viewHeader.findViewById(R.id.tv_ping_time);
                    viewHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Turns on automatic server choice in the presenter, which also clears
                            // App.currentServer and closes the screen.
                            mPresenter.onServerAutoChooseClick(true);
                        }
                    });


                    listView.addHeaderView(viewHeader);
                }

                listView.setAdapter(mServersAdapter);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Visibility follows the stored VIP flag read here: with VIP, clContinue and its expiry text
     * are shown and clGetVip is hidden; without VIP it is the reverse.
     */
    @Override
    public void showVIPPane(boolean enable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clContinue.setVisibility(App.getSp().isVIPEnable() ? View.VISIBLE : View.GONE);
                clGetVip.setVisibility(App.getSp().isVIPEnable() ? View.GONE : View.VISIBLE);
                if (App.userAccount != null) {
                    TextView tvExpiredDate = clContinue.findViewById(R.id.textView29);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    // expiration date comes in seconds
                    Calendar expiredDate = Calendar.getInstance();
                    // Example: a stored value of 1700000000 seconds becomes 1700000000000
                    // milliseconds.
                    expiredDate.setTimeInMillis(Long.parseLong(App.userAccount.getVpn_plan_exp_date()) * 1000L);
                    tvExpiredDate.setText(String.format(getResources().getString(R.string.vip_n_05_06_2021_19_00), dateFormat.format(expiredDate.getTime())));
                }
            }
        });
    }

    /**
     * When Utils.isRuLocale() is true, the activity opens openVIPAccessRU instead; the same check
     * hides btnContinue in onCreateView.
     */
    @Override
    public void showVipFragment() {
        if (Utils.isRuLocale())
            ((ActivityView) mContext).openVIPAccessRU();
        else
            ((ActivityView) mContext).openVIPAccess();
    }

    @Override
    public void stopRefreshing() {
        srl.setRefreshing(false);
    }
}
