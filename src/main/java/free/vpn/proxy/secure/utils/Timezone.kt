package free.vpn.proxy.secure.utils

import android.icu.util.TimeZone
import android.os.Build
import androidx.annotation.RequiresApi

/**
 * android.icu.util.TimeZone needs API 24.
 */
@RequiresApi(Build.VERSION_CODES.N)
fun isRuTimezone(): Boolean {
    // True only when the default zone ID exactly equals one of these IDs. Any other ID, including
    // an alias, does not match, and an exception gives false.
    return runCatching {
        listOf(
            "Europe/Kaliningrad", // Kaliningrad Time
            "Europe/Moscow", // Moscow Time
            "Europe/Samara", // Samara Time / Moscow Time
            "Europe/Volgograd", // Volgograd Time
            "Asia/Yekaterinburg", // Yekaterinburg Time
            "Asia/Tomsk", // Tomsk Time
            "Asia/Omsk", // Omsk Time
            "Asia/Novosibirsk", // Novosibirsk Time
            "Asia/Novokuznetsk", // Krasnoyarsk Time / Novosibirsk Time
            "Asia/Krasnoyarsk", // Krasnoyarsk Time
            "Asia/Irkutsk", // Irkutsk Time
            "Asia/Yakutsk", // Yakutsk Time
            "Asia/Vladivostok", // Vladivostok Time
            "Asia/Magadan", // Magadan Time
            "Asia/Sakhalin", // Sakhalin Time / Magadan Time
            "Asia/Kamchatka", // Kamchatka Time
            "Asia/Anadyr", // Anadyr Time / Kamchatka Time
        ).contains(TimeZone.getDefault().id)
    }.getOrDefault(false)
}
