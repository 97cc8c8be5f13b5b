package free.vpn.proxy.secure.ads.ownmodel;

/**
 * Mutable pair of counters, countShown and sessionLastShowAd, with getters and setters and no
 * logic of its own.
 */
public class AdsInfo {
    public int getCountShown() {
        return countShown;
    }

    public void setCountShown(int countShown) {
        this.countShown = countShown;
    }

    public int getSessionLastShowAd() {
        return sessionLastShowAd;
    }

    public void setSessionLastShowAd(int sessionLastShowAd) {
        this.sessionLastShowAd = sessionLastShowAd;
    }

    int countShown;
    int sessionLastShowAd;


}
