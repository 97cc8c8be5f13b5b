/*
 * Carries one type string, set at construction, with no accessor.
 */
package free.vpn.proxy.secure.model;

public class BannerBody {
    String type;

    public BannerBody(String type) {
        this.type = type;
    }
}
