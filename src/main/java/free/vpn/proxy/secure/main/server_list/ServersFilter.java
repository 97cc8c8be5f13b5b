/*
 * Narrows a server list by a case-insensitive substring match on each server's title and shows the
 * result by giving the list view a new adapter. The Android Filter base runs performFiltering on a
 * worker thread, then hands its result to publishResults on the UI thread. publishResults builds a
 * fresh ServersAdapter around the matched list, the shared click listener and the same list view.
 */
package free.vpn.proxy.secure.main.server_list;

import android.content.Context;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;

import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.model.Server;

import java.util.ArrayList;
import java.util.List;

public class ServersFilter extends Filter {
    Context mContext;
    List<Server> mServerList;
    ListView mListView;
    View.OnClickListener mOnClickListener;

    public ServersFilter(Context context, ListView listview, List<Server> servers, View.OnClickListener onClickListener) {
        mContext = context;
        mListView = listview;
        mServerList = servers;
        mOnClickListener = onClickListener;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // The constraint is lower-cased once here, so each title only needs its own toLowerCase
        // before the contains check.
        constraint = constraint == null ? null : constraint.toString().toLowerCase();
        FilterResults result = new FilterResults();

        // A null or empty constraint returns the original list object itself rather than a copy.
        if (constraint != null && constraint.toString().length() > 0) {
            ArrayList<Server> filterList = new ArrayList<>();
            for (int i = 0; i < mServerList.size(); i++) {
                if (mServerList.get(i).getTitle().toLowerCase().contains(constraint)) {
                    filterList.add(mServerList.get(i));
                }
            }
            result.count = filterList.size();
            result.values = filterList;
        } else {
            result.count = mServerList.size();
            result.values = mServerList;
        }
        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The cast needs results.values to be an ArrayList, so with an empty constraint the list
        // passed to the constructor must be one.
        ArrayList<Server> filterResultData = (ArrayList<Server>) results.values;
        ServersAdapter mServersAdapter = new ServersAdapter(mContext, R.layout.server_item, filterResultData, mOnClickListener, mListView);
        mListView.setAdapter(mServersAdapter);
    }
}
