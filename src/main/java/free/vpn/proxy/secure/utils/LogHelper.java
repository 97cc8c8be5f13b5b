package free.vpn.proxy.secure.utils;

import android.util.Log;

/** The app's log lines (Logcat, tag "LogHelper"). */
public class LogHelper {
    /**
     * String.valueOf turns a null message into the text "null" instead of passing null to Log.d.
     */
    public static void writeLog(String message) {
        Log.d("LogHelper", String.valueOf(message));
    }
}
