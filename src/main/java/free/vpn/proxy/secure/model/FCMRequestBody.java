/*
 * Bundles a token with a package name; the constructor takes the token first.
 */
package free.vpn.proxy.secure.model;

public class FCMRequestBody {
    String package_name;
    String token;

    public FCMRequestBody(String token, String package_name) {
        this.token = token;
        this.package_name = package_name;
    }
}
