/*
 * Holds a referral link and a count; the count field is public, so it can change after
 * construction.
 */
package free.vpn.proxy.secure.model;

public class RefInfo {
    public int countRef;
    String refLink;

    public RefInfo(String refLink, int countRef) {
        this.refLink = refLink;
        this.countRef = countRef;
    }

    public String getRefLink() {
        return this.refLink;
    }

    public int getCountRef() {
        return this.countRef;
    }
}
