/*
 * Returns fixed text values, each from its own static getter with no state or arguments, so every
 * call yields the same literal and changing any text means editing these returns.
 */
package com.android.mrlee.google.customize;

public class Strings {

    public static String getTitle() {
        return "SAMPLEMODS.EXAMPLE";
    }

    public static String getSubtitle() {
        return "MOD APKS FOR FREE";
    }

    public static String getMessage() {
        return "This apk is provided by Samplemods.example. Visit for more regular updated mod apps and games. Also join our Telegram channel for latest update...";
    }

    public static String getPositiveButton() {
        return "JOIN US";
    }

    public static String getNegativeButton() {
        return "CLOSE";
    }

    /**
     * Returns a full URL string rather than display text.
     */
    public static String getPositiveButtonLink() {
        return "https://t.me/samplemods_channel";
    }

    public static String getSwitch() {
        return "Don't show again";
    }

    /**
     * Returns only a file name with no directory.
     */
    public static String getIconName() {
        return "avatar.png";
    }
}
