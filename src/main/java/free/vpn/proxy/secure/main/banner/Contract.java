/*
 * Declares the banner's callbacks: the repository logs a banner by name, the presenter reacts to
 * open, click and close, and the view closes the banner or opens its link.
 */
package free.vpn.proxy.secure.main.banner;

public interface Contract {
    interface Repository{
        public void sendLogBanner(String bannerName,Presenter presenter);
    }
    interface Presenter{
        public void onBannerClick();
        public void onBannerOpen();
        public void onCloseClick();
    }
    interface View{
        public void closeBanner();
        public void openBannerLink();
    }

}
