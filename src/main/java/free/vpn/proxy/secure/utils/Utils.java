package free.vpn.proxy.secure.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import free.vpn.proxy.secure.App;
import free.vpn.proxy.secure.R;
import free.vpn.proxy.secure.model.Server;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Helpers of the screens: network, locale, server choice, free-time countdown. */
public class Utils {
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // info is null when no network is active.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The location found by the IP lookup (get-my-ip). */
    public static boolean isRuLocale() {
        // Set from the IP lookup, not from the device language; see isRuLanguage.
        return App.isRuLocation;
    }

    /** The device's language. */
    public static boolean isRuLanguage() {
        return "ru".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isTRLocale() {
        return "tr".equals(Locale.getDefault().getLanguage());
    }

    /** list is a text of numbers such as "1,5,10" or "[1, 5, 10]". */
    public static boolean arrayListContainValue(String list, int value) {
        if (list == null) return false;
        // Splits on runs of non-digits: "[1, 5, 10]" gives "", "1", "5", "10", and the empty piece
        // from "[" is skipped. A minus sign is a separator, so a negative value matches nothing.
        for (String s : list.split("\\D+")) {
            if (!s.isEmpty() && s.equals(String.valueOf(value))) return true;
        }
        return false;
    }

    public static ArrayList<String> getRandomDomainFromList(ArrayList<String> domains) {
        // Shuffles a copy; the caller's list keeps its order.
        ArrayList<String> result = new ArrayList<>(domains);
        Collections.shuffle(result);
        return result;
    }

    /** Manual choice picks nothing; auto picks the fastest pinged server a user may use (free, or any for VIP). */
    public static Server getBestServerByPing(List<Server> list, boolean auto) {
        if (!auto) return null;
        if (list == null) list = App.mServerList;
        if (list == null) return null;
        Server best = null;
        for (Server s : list) {
            // Type 1 counts as free: other types are skipped unless VIP is on.
            if (s.getType() != 1 && !App.getSp().isVIPEnable()) continue;
            // Unreadable pings count as Integer.MAX_VALUE, so such a server wins only if no server
            // has a ping; on a tie the earlier one stays.
            if (best == null || ping(s) < ping(best)) best = s;
        }
        return best;
    }

    static int ping(Server s) {
        try {
            return Integer.parseInt(s.getPingTime());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    public static ArrayList<Server> filterServers(int type) {
        ArrayList<Server> result = new ArrayList<>();
        if (App.mServerList != null) {
            for (Server s : App.mServerList) {
                if (s.getType() == type) result.add(s);
            }
        }
        return result;
    }

    /** VIP servers first, then the others; at most five. */
    public static ArrayList<Server> filterServersVipFirstFive() {
        // Type 2 comes first.
        ArrayList<Server> result = filterServers(2);
        if (App.mServerList != null) {
            for (Server s : App.mServerList) {
                if (s.getType() != 2) result.add(s);
            }
        }
        // Example: 3 type-2 servers and 10 others give those 3, then the first 2 others. Copying
        // detaches the result from the subList view.
        return new ArrayList<>(result.subList(0, Math.min(5, result.size())));
    }

    /** Free time left in ms: start time plus the allowed time (time_reconnect) minus now. */
    public static long getTimeToLong() {
        // Negative once the time has run out. Example: start 1 000 000, allowed 3 600 000, now 2
        // 000 000 gives 2 600 000 ms.
        return App.getSp().getTimeStartVPN() + App.getSp().getTimeReStartVPN() - System.currentTimeMillis();
    }

    /** format takes the hours and the minutes left (lbl_time_to_disconnect). */
    public static String getTimeToDisconnect(String format) {
        // Clamped at 0, so an expired time shows zero hours and minutes. Example: 5 400 000 ms is
        // 90 minutes, formatted as 1 and 30.
        long minutesLeft = Math.max(0, getTimeToLong()) / 60000;
        return String.format(format, minutesLeft / 60, minutesLeft % 60);
    }

    public static int getColorBySignalStrongPercent(int pingMs, Context context) {
        // Below 150 ms is green, 150 to 399 yellow, 400 and above red.
        int color = pingMs < 150 ? R.color.green : pingMs < 400 ? R.color.yelow : R.color.red;
        return context.getResources().getColor(color);
    }

    /** Round trip to ip in ms, or null when it does not answer within a second. */
    public static String ping(String ip) {
        try {
            // start is taken before the name lookup, so resolving a host name counts toward the
            // time.
            long start = System.currentTimeMillis();
            // isReachable uses ICMP echo when the privilege is there, otherwise a TCP connection
            // to port 7.
            if (InetAddress.getByName(ip).isReachable(1000)) {
                return String.valueOf(System.currentTimeMillis() - start);
            }
        } catch (Exception ignored) {
        }
        // Also null for an unknown host or any other error.
        return null;
    }
}
