/*
 * Builds one row per Server for the list: flag, title, ping time, signal tint, a favourite star,
 * and a lock on type-2 servers when VIP is off. Each row carries its Server as a tag and forwards
 * enabled clicks to the listener passed in. The star toggles the server id in the favourites set
 * loaded at construction and writes the set back to preferences at once.
 */
package free.vpn.proxy.secure.main.server_list;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.utils.CountryImageUtils;
import free.vpn.proxy.secure.utils.Utils;

import java.util.List;
import java.util.Set;

public class ServersAdapter extends ArrayAdapter implements View.OnClickListener {

    Context mContext;
    List<Server> mListServer;
    View.OnClickListener onItemClickListener;

    Set<String> favList;
    ListView mListView;

    public ServersAdapter(Context context, int resource, List<Server> objects, View.OnClickListener onItemClickListenerActivity, ListView listView) {
        super(context, resource);

        mListServer = objects;
        mContext = context;
        onItemClickListener = onItemClickListenerActivity;
        favList = App.getSp().getFavList();
        mListView = listView;
    }

    /**
     * The superclass was given no items, so the count must come from mListServer; without this
     * override the list would have no rows.
     */
    @Override
    public int getCount() {
        return mListServer.size();
    }

    @Override
    public Filter getFilter() {
        // A fresh ServersFilter is built on every call and given this adapter and its list.
        return new ServersFilter(mContext, mListView, mListServer, this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Server currentServer = mListServer.get(position);

        // convertView is not reused; each call inflates a new row, so nothing set on an earlier
        // row carries over.
        View rowView = inflater.inflate(R.layout.server_item, parent, false);
        rowView.setTag(mListServer.get(position));

        ConstrainLayoutWithDisableSupport clLocker = rowView.findViewById(R.id.cl1);

        // Odd positions get gray9 and even ones white, so positions 0, 1, 2 are white, gray9,
        // white.
        rowView.setBackgroundColor(getContext().getResources().getColor(position % 2 != 0 ? R.color.gray9 : R.color.white));

        TextView tvServerName = rowView.findViewById(R.id.tv_server_name);
        ImageView ivServerImage = rowView.findViewById(R.id.iv_server_image);
        ImageView ivServerSignal = rowView.findViewById(R.id.iv_server_signal);
        ImageView ivAdd2Fav = rowView.findViewById(R.id.iv_add_fav);
        ivAdd2Fav.setTag(String.valueOf(currentServer.getOpenvpn_servers_id()));

        TextView tvServerPingTime = rowView.findViewById(R.id.tv_server_ping_time);
        tvServerPingTime.setVisibility(View.INVISIBLE);

        // Ids are compared as strings, matching how Presenter.filterFavorites reads the same set.
        if (favList.contains(String.valueOf(currentServer.getOpenvpn_servers_id()))) {
            ivAdd2Fav.setColorFilter(mContext.getResources().getColor(R.color.yelow), PorterDuff.Mode.SRC_IN);
        }

        // favList is shared by all rows of this adapter, so rows built after a toggle read the new
        // state; the tap retints only the tapped star, yellow when added and dark_blue1 when
        // removed.
        ivAdd2Fav.setOnClickListener((v) -> {
            String id = (String) v.getTag();
            if (favList.contains(id)) {
                favList.remove(id);
                ((ImageView) v).setColorFilter(mContext.getResources().getColor(R.color.dark_blue1), PorterDuff.Mode.SRC_IN);
            } else {
                favList.add(id);
                ((ImageView) v).setColorFilter(mContext.getResources().getColor(R.color.yelow), PorterDuff.Mode.SRC_IN);
            }
            App.getSp().setFavList(favList);
        });

        // Rows with a known ping are enabled, but the type check below still wins: for type 2
        // without VIP it disables the row and replaces the listener with one that does nothing.
        if (currentServer.getPingTime() != null) {
            tvServerPingTime.setVisibility(View.VISIBLE);
            tvServerPingTime.setText(currentServer.getPingTime() + "ms");

            ivServerSignal.setColorFilter(Utils.getColorBySignalStrongPercent(Integer.valueOf(currentServer.getPingTime()), mContext), PorterDuff.Mode.SRC_IN);
            clLocker.setDisabled(false);
            rowView.setOnClickListener(this);
        }
        if (currentServer.getType() == 2) {
            ImageView ivLabel = rowView.findViewById(R.id.imageView25);
            ivLabel.setVisibility(View.VISIBLE);

            if (!App.getSp().isVIPEnable()) {
                clLocker.setDisabled(true);
                rowView.setOnClickListener((v) -> {
                });
            } else {
                rowView.setOnClickListener(this);
            }
        } else {
            rowView.setOnClickListener(this);
        }

        ivServerSignal.setVisibility(View.VISIBLE);

        tvServerName.setText(currentServer.getTitle());
        Drawable image = CountryImageUtils.INSTANCE.findDrawableByCountry(mContext, currentServer.getCountry());

        if (image != null) {
            ivServerImage.setImageDrawable(image);
        }

        return rowView;
    }

    @Override
    public void onClick(View v) {
        onItemClickListener.onClick(v);
    }
}
