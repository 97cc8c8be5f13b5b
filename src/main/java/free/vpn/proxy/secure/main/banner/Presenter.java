/*
 * Presenter for the banner screen. It reports an open as soon as it is built and forwards clicks
 * and closes to the view. Each of those three events also sends a tracking stat for the first item
 * of App.myOwnAds through App.ownAds, but only when both objects exist and the item list is
 * non-empty.
 */
package free.vpn.proxy.secure.main.banner;

import free.vpn.proxy.secure.App;

public class Presenter implements Contract.Presenter {
    Contract.View mView;
    Contract.Repository mRepository;

    public Presenter(Contract.View view) {
        mView = view;
        mRepository = new Repository();
        // Runs in the constructor, so each new Presenter sends one open stat right away.
        onBannerOpen();
    }


    @Override
    public void onBannerClick() {
        mView.openBannerLink();
        if(App.ownAds !=null && App.myOwnAds !=null && App.myOwnAds.getItems()!=null && !App.myOwnAds.getItems().isEmpty()){
            // Click and close send the same arguments: the first item's id, 0 and 2. An open sends
            // 1 as the last argument.
            App.ownAds.sendTrackStat(App.myOwnAds.getItems().get(0).getId(), 0,2);
        }
    }

    @Override
    public void onBannerOpen() {
        if(App.ownAds !=null && App.myOwnAds !=null && App.myOwnAds.getItems()!=null && !App.myOwnAds.getItems().isEmpty()){
            App.ownAds.sendTrackStat(App.myOwnAds.getItems().get(0).getId(), 0,1);
        }
    }

    @Override
    public void onCloseClick() {
        mView.closeBanner();
        if(App.ownAds !=null && App.myOwnAds !=null && App.myOwnAds.getItems()!=null && !App.myOwnAds.getItems().isEmpty()){
            App.ownAds.sendTrackStat(App.myOwnAds.getItems().get(0).getId(), 0,2);
        }
    }
}
