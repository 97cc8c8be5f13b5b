/*
 * Static fields shared by the app; the public ones are reachable anywhere, the rest only within
 * this package.
 */
package free.vpn.proxy.secure.model;

public class Data {
    public static long LongDataUsage = 0;
    public static String StringCountDown;
    static String FilePassword;
    static String FileUsername;
    static String PREF_USAGE = "daily_usage";
    static boolean isAppDetails = false;
    static boolean isConnectionDetails = false;
}
