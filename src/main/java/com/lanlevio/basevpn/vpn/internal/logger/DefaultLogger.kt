/*
 * Forwards each Logger call to the matching android.util.Log method under one tag fixed at
 * construction, which defaults to "VPNService"; the error variant that takes a throwable passes it
 * along too.
 */
package com.lanlevio.basevpn.vpn.internal.logger

import android.util.Log

/**
 * Default logger implementation using Android's Log facility with a single [tag].
 */
class DefaultLogger(private val tag: String = "VPNService") : Logger {
    override fun d(message: String) {
        Log.d(tag, message)
    }

    override fun e(message: String) {
        Log.e(tag, message)
    }

    override fun e(message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    override fun i(message: String) {
        Log.i(tag, message)
    }

    override fun v(message: String) {
        Log.v(tag, message)
    }
}
