/*
 * Feeds a ListView with one row per app, showing the app's label, icon and a switch. A switch is
 * checked when the app's package name is absent from the disabled list. Tapping a switch adds or
 * removes that package name in the disabled list, then passes the click on to the outer listener
 * so the caller can save the list. Searching goes through getFilter, whose filter installs a fresh
 * adapter over the matching apps and hands it the same list objects.
 */
package free.vpn.proxy.secure.main.app_vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.main.server_list.ConstrainLayoutWithDisableSupport;

import java.util.ArrayList;
import java.util.List;

public class AppAdapter extends ArrayAdapter implements View.OnClickListener {
    /**
     * Apps shown, in row order; getCount and getView read this list directly because super
     * received no items.
     */
    List<ApplicationInfo> mListApp;
    Context mContext;
    List<String> mVPNApp;
    /**
     * Package names whose switch is off; never null after construction, and edited in place by
     * onClick.
     */
    List<String> mVPNAppDisable;
    /**
     * Called after each toggle, once mVPNAppDisable already holds the new state.
     */
    View.OnClickListener onClickListener;

    public AppAdapter(Context context, int resource, List<ApplicationInfo> mListApp, List<String> mVPNApp, List<String> mVPNAppDisable, View.OnClickListener onClickListener, ListView mListView) {
        super(context, resource);
        this.mListApp = mListApp;
        this.mContext = context;
        this.mVPNApp = mVPNApp;
        // Null lists become empty lists so contains/add/remove later never hit null.
        if (this.mVPNApp == null) {
            this.mVPNApp = new ArrayList<>();
        }

        this.mVPNAppDisable = mVPNAppDisable;
        if (this.mVPNAppDisable == null) {
            this.mVPNAppDisable = new ArrayList<>();
        }

        this.onClickListener = onClickListener;
        this.mListView = mListView;
    }

    @Override
    public int getCount() {
        return mListApp.size();
    }

    @Override
    public Filter getFilter() {
        // Builds a new filter on each call, holding the current lists; this adapter is passed as
        // the click listener, so clicks in a filtered adapter run through this adapter's onClick
        // and then on to the original listener.
        return new AppFilter(this.mContext, this.mListView, this.mListApp, this.mVPNApp, this.mVPNAppDisable, this);
    }

    private ListView mListView;

    public List<ApplicationInfo> getListApp() {
        return mListApp;
    }

    public List<String> getVPNApp() {
        return mVPNApp;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row.
        View view = mLayoutInflater.inflate(R.layout.app_item, parent, false);

        ApplicationInfo app = mListApp.get(position);
        ConstrainLayoutWithDisableSupport itemContainer = view.findViewById(R.id.clwds);
        TextView tvItemName = view.findViewById(R.id.tv_header1);
        ImageView ivItemImage = view.findViewById(R.id.iv_app_image);
        Switch aSwitch = view.findViewById(R.id.sw);
        // The tag carries the package name so onClick knows which app was toggled.
        aSwitch.setTag(app.packageName);

        // Without VIP the row is disabled and the switch has no listener, so the disabled list
        // cannot change from here.
        if (!App.getSp().isVIPEnable()) {
            itemContainer.setBackgroundResource(R.color.white);
            itemContainer.setDisabled(true);
            aSwitch.setEnabled(false);
            aSwitch.setOnClickListener(null);
        } else {
            aSwitch.setEnabled(true);
            aSwitch.setOnClickListener(this);
        }

        tvItemName.setText(mContext.getPackageManager().getApplicationLabel(app));
        ivItemImage.setImageDrawable(app.loadIcon(mContext.getPackageManager()));

        if (mVPNAppDisable != null) {
            // Checked means the app is not in the disabled list; an app missing from it is shown
            // as on.
            aSwitch.setChecked(!mVPNAppDisable.contains(app.packageName));
        } else {
            aSwitch.setChecked(true);
        }

        return view;
    }

    public void setVPNApp(List<String> mVPNApp) {
        this.mVPNApp = mVPNApp;
        // Only this adapter's field changes; filters already made keep the old list.
        notifyDataSetInvalidated();
    }

    public List<String> getVPNAppDisable() {
        return mVPNAppDisable;
    }

    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        Switch switchView = (Switch) view;
        // isChecked already reflects the new state, so an unchecked switch means the app was just
        // turned off and is added.
        if (!switchView.isChecked()) {
            mVPNAppDisable.add(tag);
        } else {
            mVPNAppDisable.remove(tag);
        }
        // The outer listener runs last so it sees the updated disabled list.
        onClickListener.onClick(view);
    }
}
