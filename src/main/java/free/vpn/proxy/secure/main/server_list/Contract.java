package free.vpn.proxy.secure.main.server_list;

import free.vpn.proxy.secure.model.Server;

import java.util.List;

/**
 * Server list screen MVP contract.
 */
public interface Contract {
    interface Presenter{
        public void onSearchFieldChange(String text);
        public void onViewCreated();
        /**
         * The flag turns the automatic server choice on or off.
         */
        public void onServerAutoChooseClick(boolean isAutoChooseActive);
        /**
         * isVIP is passed on from the view; the presenter does not read it.
         */
        public void onServerHasChoosed(Server server, boolean isVIP);
        public void onGetVipClick();
        public void onFavoriteClick();
        public void onServerListDoneSuccess(List<Server> list);
        public void onServerListDoneWithError(String error);
        public void onBackButtonClick();
        public void onServerListRefreshing();
        public void onFreeTabClick();
        public void onAllTabClick();
    }

    interface View{
        public void showPB();
        public void hidePB();
        public void stopRefreshing();
        public void showVIPPane(boolean isShow);
        public void showError(String error);
        public void closeFragment();
        public void invalidateServerAutoChooserView(boolean isActive);
        public void showServerList(List<Server> list);
        public void filterList(String searchRequest);
        public void showFreeTab();
        public void showFavoriteTab();
        public void showFastTab();
        public void showEmptyServerListLabel();
        public void showVipFragment();
        /**
         * position is the item's index in the list shown, not counting the header row.
         */
        public void invalidateServerItem(int position, Server server,int min);

    }

    interface Repository{
        /**
         * Returns a list and also takes a callback, so callers must handle both the direct result
         * and the callback.
         */
        List<Server> getServerList(OnServerListCallback callback);
    }
}
