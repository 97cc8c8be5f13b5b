/*
 * Reads device facts from Android system services: battery, brightness, volume, screen layout
 * size, density, width, height and night mode. Every getter takes a nullable Context. When the
 * context or service is missing, each returns null, except the theme getter, which returns
 * "light". Ratios are scaled to 0.0–1.0, with brightness and volume rounded to two places using
 * HALF_UP, and most getters log exceptions and return null instead of throwing.
 */
package com.tapjoy

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowInsets
import android.view.WindowManager

import java.math.BigDecimal
import java.math.RoundingMode

object TJDeviceInfo {

    /**
     * Get battery level (0.0-1.0)
     */
    fun getBatteryLevel(context: Context?): Float? {
        // Capacity is a percentage, so 85 becomes 0.85; a null context or a service that is not a
        // BatteryManager yields null.
        return (context?.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.div(100f)
    }

    /**
     * Get screen brightness (0.0-1.0)
     */
    fun getBrightness(context: Context?): Float? {
        return try {
            context?.contentResolver?.run {
                // The setting runs 0–255, so 128 gives 128/255 ≈ 0.50196, rounded to 0.50. A
                // missing setting throws SettingNotFoundException, which is logged and turned into
                // null.
                BigDecimal(
                    Settings.System.getInt(this, Settings.System.SCREEN_BRIGHTNESS)
                        .div(255f)
                        .toDouble()
                )
                        .setScale(2, RoundingMode.HALF_UP)
                        .toFloat()
            }
        } catch (exception: Settings.SettingNotFoundException) {
            TapjoyLog.d(exception.message)
            null
        }
    }

    /**
     * Get device screen layout_size
     */
    fun getDeviceScreenLayoutSize(context: Context?): Int? {
        return context?.resources?.configuration?.let { configuration ->
            try {
                // Masks out all but the size bits, giving one of the SCREENLAYOUT_SIZE_ constants
                // such as SCREENLAYOUT_SIZE_LARGE.
                configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            } catch (exception: Exception) {
                TapjoyLog.d("Error getting screen density/dimensions/layout: " + exception)
                null
            }
        }
    }

    /**
     * Get screen density DPI
     */
    fun getScreenDPI(context: Context?): Int? {
        return try {
            // From Android R on, the display metrics of the resources are read directly. Older
            // versions fill a fresh DisplayMetrics from the default display of the WindowManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context?.resources?.displayMetrics?.densityDpi
            } else {
                (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let { winManager ->
                    val displayMetrics = DisplayMetrics()
                    winManager.defaultDisplay?.getMetrics(displayMetrics)
                    displayMetrics.densityDpi
                }
            }
        } catch (exception: Exception) {
            TapjoyLog.d(exception.message ?: "")
            null
        }
    }

    /**
     * Get screen height
     */
    fun getScreenHeight(context: Context?): Int? {
        return try {
            (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let { winManager ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On R and later, the status bar inset of the current window is subtracted
                    // from the resource display height, so 2400 with a 96 px bar gives 2304.
                    val windowInsets = winManager.currentWindowMetrics.windowInsets
                    val statusBarHeightPixels =
                        windowInsets.getInsets(WindowInsets.Type.statusBars()).top
                    val dens = context?.resources?.displayMetrics
                    dens?.heightPixels?.minus(statusBarHeightPixels)
                } else {
                    val dens = DisplayMetrics()
                    winManager.defaultDisplay?.getMetrics(dens)
                    var statusBarHeightPixels = 0
                    try {
                        // Before R, the platform status_bar_height dimension is looked up. If it
                        // is missing (id 0) or the lookup throws, nothing is subtracted and the
                        // full display height is returned.
                        val resourceId: Int = context?.resources?.getIdentifier(
                            "status_bar_height",
                            "dimen",
                            "android"
                        ) ?: 0
                        if (resourceId > 0) {
                            statusBarHeightPixels =
                                context?.resources?.getDimensionPixelSize(resourceId) ?: 0
                        }
                    } catch (e: Exception) {
                    }
                    dens.heightPixels = dens.heightPixels - statusBarHeightPixels
                    dens.heightPixels
                }
            }
        } catch (exception: Exception) {
            TapjoyLog.d(exception.message ?: "")
            null
        }
    }


    /**
     * Get screen width
     */
    fun getScreenWidth(context: Context?): Int? {
        return try {
            // Unlike getScreenHeight, width takes no inset into account; the version split matches
            // getScreenDPI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context?.resources?.displayMetrics?.widthPixels
            } else {
                (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let { winManager ->
                    val displayMetrics = DisplayMetrics()
                    winManager.defaultDisplay?.getMetrics(displayMetrics)
                    displayMetrics.widthPixels
                }
            }
        } catch (exception: Exception) {
            TapjoyLog.d(exception.message ?: "")
            null
        }
    }

    /**
     * Get theme of device. Values will either be "light" or "dark".
     */
    fun getTheme(context: Context?): String {
        // Only MODE_NIGHT_YES counts as dark, so any other mode or a missing service gives
        // "light".
        return if (
            (context?.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.nightMode == UiModeManager.MODE_NIGHT_YES
        ) {
            "dark"
        } else {
            "light"
        }
    }

    /**
     * Get audio volume (0.0-1.0)
     */
    fun getVolume(context: Context?): Float? {
        // Uses the music stream, where 7 of 15 gives 0.4667, rounded to 0.47. If the maximum is 0,
        // the float division gives NaN or infinity, BigDecimal rejects it, and the catch returns
        // null.
        return try {
            (context?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.let { audioManager ->
                BigDecimal(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                        .div(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                        .toDouble()
                )
                    .setScale(2, RoundingMode.HALF_UP)
                    .toFloat()
            }
        } catch (exception: Exception) {
            TapjoyLog.d("Unable to fetch volume")
            null
        }
    }
}
