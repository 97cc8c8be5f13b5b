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
         * The flag tells the presenter whether the user has VIP status before it picks a server
         * automatically.
         */
        public void onServerAutoChooseClick(boolean isHasVIPSatus);
        /**
         * isToFinish indicates whether the screen should close after the choice.
         */
        public void onServerHasChoosed(Server server, boolean isToFinish);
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
        public void invalidateServerAutoChooserView(boolean isDisabled);
        public void showServerList(List<Server> list);
        public void filterList(String searchRequest);
        public void showFreeTab();
        public void showFavoriteTab();
        public void showFastTab();
        public void showEmptyServerListLabel();
        public void showVipFragment();
        /**
         * tabTag selects which tab's list holds the item to redraw at the given position.
         */
        public void invalidateServerItem(int tabTag, Server server,int position);

    }

    interface Repository{
        /**
         * Returns a list and also takes a callback, so callers must handle both the direct result
         * and the callback.
         */
        List<Server> getServerList(OnServerListCallback callback);
    }
}
