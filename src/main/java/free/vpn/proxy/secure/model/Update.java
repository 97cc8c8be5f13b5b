/*
 * Holds update-notice fields, with versions and flags stored as ints and no accessors.
 */
package free.vpn.proxy.secure.model;

public class Update {
    String text;
    int type;
    String url;
    int url_is_app;
    int version_max;
    int version_min;
    int is_enable;
}
