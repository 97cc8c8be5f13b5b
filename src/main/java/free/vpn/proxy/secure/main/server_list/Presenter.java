/*
 * Coordinates the server list screen. It takes the list from App.mServerList, from the saved
 * current server in offline mode, or from Repository, sorts it by title into App.mServerList and
 * then shows the All tab. Tab clicks filter that shared list, hand it to the view and start a
 * thread that pings each server and refreshes its row. Picking a row or the header writes
 * App.currentServer and App.isAutoChooseServer and closes the screen. Widgets must be bound before
 * onViewCreated, because the cached and offline paths call back into the view synchronously.
 */
package free.vpn.proxy.secure.main.server_list;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.model.Server;
import free.vpn.proxy.secure.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Presenter implements Contract.Presenter, OnServerListCallback {

    Contract.View mView;
    Contract.Repository repository;
    int min = 10000;

    public Presenter(Contract.View mView) {
        this.mView = mView;
        repository = new Repository();
    }

    /**
     * Favourite ids are stored as strings, so each server id goes through String.valueOf before
     * the lookup; with no list loaded, the result is empty.
     */
    List<Server> filterFavorites() {
        Set<String> favIds = App.getSp().getFavList();
        List<Server> listFavServers = new ArrayList<>();

        if (App.mServerList != null) {
            for (Server server : App.mServerList) {
                if (favIds.contains(String.valueOf(server.getOpenvpn_servers_id()))) {
                    listFavServers.add(server);
                }
            }
        }
        return listFavServers;
    }

    /**
     * Unlike filterFavorites, this needs App.mServerList to be non-null; onFreeTabClick catches
     * the exception a null list causes and shows the empty label.
     */
    List<Server> filterServers(int type) {
        List<Server> mListFreeServers = new ArrayList<>();

        for (Server server : App.mServerList) {
            if (server.getType() == type)
                mListFreeServers.add(server);
        }
        return mListFreeServers;
    }

    /**
     * Returns the id of the first server of the given type with the strictly highest load, or 0
     * when no server of that type has a load above 0. Example: loads 5, 9, 9 give the id of the
     * first 9.
     */
    int getBestServerIndex(int type) {
        int id = 0, maxLoad = 0;
        for (Server server : App.mServerList) {
            if (server.getLoad() > maxLoad && server.getType() == type) {
                maxLoad = server.getLoad();
                id = server.getOpenvpn_servers_id();
            }
        }

        return id;
    }

    @Override
    public void onAllTabClick() {
        mView.showServerList(App.mServerList);
        mView.showFastTab();
        mView.invalidateServerAutoChooserView(App.isAutoChooseServer);

        // The ping thread writes ping times into the same Server objects the adapter reads, so
        // rows built later also show them.
        pingServers(App.mServerList);
    }

    @Override
    public void onBackButtonClick() {
        mView.closeFragment();
    }

    @Override
    public void onFavoriteClick() {
        // An empty favourites list is shown as an empty list rather than the empty label, unlike
        // the free tab.
        List<Server> mListFavoriteServers = filterFavorites();
        mView.showServerList(mListFavoriteServers);
        mView.showFavoriteTab();
        pingServers(mListFavoriteServers);
    }

    @Override
    public void onFreeTabClick() {
        try {
            mView.showFreeTab();
            List<Server> mListFreeServers = filterServers(1);
            if (mListFreeServers != null && mListFreeServers.size() > 0) {
                mView.showServerList(mListFreeServers);
                pingServers(mListFreeServers);
            } else {
                mView.showEmptyServerListLabel();
            }
        } catch (Exception ex) {
            mView.showEmptyServerListLabel();
        }
    }

    @Override
    public void onGetVipClick() {
        mView.showVipFragment();
    }

    @Override
    public void onSearchFieldChange(String charSequence) {
        mView.filterList(charSequence);
    }

    @Override
    public void onServerAutoChooseClick(boolean isAutoChooseActive) {
        App.isAutoChooseServer = isAutoChooseActive;
        App.currentServer = null;
        mView.invalidateServerAutoChooserView(App.isAutoChooseServer);
        mView.closeFragment();
    }

    @Override
    public void onServerHasChoosed(Server server, boolean isVIP)
    {
        App.currentServer = server;
        App.isAutoChooseServer = false;
        mView.invalidateServerAutoChooserView(App.isAutoChooseServer);
        mView.closeFragment();
    }

    /**
     * Repository calls this from Retrofit's callback, which on Android runs on the main thread, so
     * the view calls here touch widgets directly.
     */
    @Override
    public void onServerListDoneSuccess(List<Server> mListServer) {
        mView.stopRefreshing();
        mView.hidePB();
        // This sorts a copy of the list it was given, ignoring case, so a ping thread still walking
        // the old list is not disturbed; it throws if any title is null.
        mListServer = new ArrayList<>(mListServer);
        Collections.sort(mListServer, (s1, s2) -> {
            return s1.getTitle().compareToIgnoreCase(s2.getTitle());
        });
        // Both branches store the same list.
        if (!App.getSp().isVIPEnable()) {
            App.mServerList = mListServer;
        } else App.mServerList = mListServer;
        onAllTabClick();
    }

    @Override
    public void onServerListDoneWithError(String msg) {
        mView.hidePB();
        mView.stopRefreshing();
        mView.showError(msg);
        mView.closeFragment();
    }

    @Override
    public void onServerListRefreshing() {
        // Once App.mServerList is set, a pull to refresh only re-sorts and redisplays it, without
        // a new request.
        if (App.mServerList == null) {
            if (App.isOfflineMode) {
                // In offline mode the saved current server becomes a one-item list. If there is no
                // saved server, the error path runs.
                if (App.getSp().getCurrentServer() != null) {
                    App.mServerList = new ArrayList<>();
                    App.mServerList.add(App.getSp().getCurrentServer());
                    onServerListDoneSuccess(App.mServerList);
                } else onServerListDoneWithError("No saved server");
            } else {
                repository.getServerList(this);
            }
        } else {
            onServerListDoneSuccess(App.mServerList);
        }
    }

    @Override
    public void onViewCreated() {
        mView.showVIPPane(App.getSp().isVIPEnable());

        onServerListRefreshing();
    }

    /**
     * Each call starts a new thread that walks the given list in order; index is the position in
     * that list, and FragmentView shifts it by the header count. The loop stops at the first
     * exception, so the servers after it get no ping time.
     */
    void pingServers(List<Server> list) {
        min = 10000;
        new Thread(() -> {
            try {
                int index = 0;
                for (Server server : list) {
                    server.setPingTime(Utils.ping(server.getIp()));
                    mView.invalidateServerItem(index, server, min);
                    index++;
                }
            } catch (Exception ex) {
            }
        }).start();
    }

}
