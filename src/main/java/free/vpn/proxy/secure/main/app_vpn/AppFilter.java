/*
 * Filters the app list by a case-insensitive substring match on each app's label, then shows the
 * result by installing a new AppAdapter on the ListView instead of updating the existing one. The
 * package lists and click listener pass through unchanged, so the new adapter reads and edits the
 * same list objects as the adapter that built this filter.
 */
package free.vpn.proxy.secure.main.app_vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;

import free.vpn.proxy.secure.R;

import java.util.ArrayList;
import java.util.List;

public class AppFilter extends Filter {
    Context mContext;
    ListView mListView;
    List<ApplicationInfo> mApplicationInfoList;
    List<String> mVPNApp;
    List<String> vpnAppListDisable;
    View.OnClickListener mOnClickListener;

    public AppFilter(Context mContext, ListView mListView, List<ApplicationInfo> mApplicationInfoList, List<String> vpnAppList, List<String> vpnAppListDisable, View.OnClickListener onClickListener) {
        this.mContext = mContext;
        this.mListView = mListView;
        this.mApplicationInfoList = mApplicationInfoList;
        this.mVPNApp = vpnAppList;
        this.vpnAppListDisable = vpnAppListDisable;
        this.mOnClickListener = onClickListener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Both sides are lowercased, so "map" matches a label "Maps Pro" because "maps pro"
        // contains "map".
        String searchText = constraint.toString().toLowerCase();
        FilterResults filterResults = new FilterResults();
        // An empty query returns the source list itself, not a copy, so every app is shown.
        if (searchText != null && searchText.length() > 0) {
            ArrayList<ApplicationInfo> nameFilterList = new ArrayList<>();
            for (int i = 0; i < mApplicationInfoList.size(); i++) {
                // Labels are fetched from PackageManager on each pass, one lookup per app.
                String applicationLabel = mContext.getPackageManager().getApplicationLabel(mApplicationInfoList.get(i)).toString().toLowerCase();
                if (applicationLabel.contains(searchText)) {
                    nameFilterList.add(mApplicationInfoList.get(i));
                }
            }
            filterResults.count = nameFilterList.size();
            filterResults.values = nameFilterList;
        } else {
            filterResults.count = mApplicationInfoList.size();
            filterResults.values = mApplicationInfoList;
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // publishResults runs on the UI thread under the Filter contract, so replacing the adapter
        // here is allowed.
        ArrayList<ApplicationInfo> applicationInfoArrayList = (ArrayList<ApplicationInfo>) results.values;
        AppAdapter appAdapter = new AppAdapter(mContext, R.layout.app_item, applicationInfoArrayList, this.mVPNApp , this.vpnAppListDisable, mOnClickListener, mListView);
        mListView.setAdapter(appAdapter);
    }
}
