package com.lanlevio.basevpn.vpn.internal.logger

/** Internal logging contract of the library. */
interface Logger {
    fun d(message: String)
    fun e(message: String)
    fun i(message: String)
    fun v(message: String)
    /**
     * The default drops the throwable; override it to keep stack traces.
     */
    fun e(message: String, throwable: Throwable?) = e(message)
}
