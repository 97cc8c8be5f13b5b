/*
 * Sends VPN log messages to Logcat under one fixed tag, dropping any level that orders below
 * minLevel. The caller's tag is folded into the message, so tag "Conn" with message "up" is
 * written as "[Conn] up".
 */
package com.lanlevio.basevpn.vpn.api

import android.util.Log

internal class AndroidLogcatVpnLogger(
    private val globalTag: String,
    private val minLevel: VpnLogger.Level,
) : VpnLogger {
    override fun log(level: VpnLogger.Level, tag: String, message: String, throwable: Throwable?) {
        if (level < minLevel) return

        val prefixed = "[$tag] $message"
        when (level) {
            VpnLogger.Level.VERBOSE -> Log.v(globalTag, prefixed, throwable)
            VpnLogger.Level.DEBUG -> Log.d(globalTag, prefixed, throwable)
            VpnLogger.Level.INFO -> Log.i(globalTag, prefixed, throwable)
            VpnLogger.Level.WARNING -> Log.w(globalTag, prefixed, throwable)
            VpnLogger.Level.ERROR -> Log.e(globalTag, prefixed, throwable)
        }
    }
}
