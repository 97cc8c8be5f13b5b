package com.lanlevio.basevpn.vpn.internal.stateholder

import android.util.Log
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.internal.logger.Logger

/**
 * Adapter that converts public VpnLogger interface to internal Logger interface.
 *
 * Routes internal logger calls to the public logger API.
 */
internal class VpnLoggerAdapter(
    private val logger: VpnLogger,
) : Logger {

    /**
     * Wrapper that safely executes logging operations.
     * Catches any exceptions thrown by the user's logger implementation
     * and writes minimal diagnostic to Android's Log to prevent crashes.
     */
    private inline fun safeLog(block: () -> Unit) {
        // Any Exception from the supplied logger is caught here, so a failing logger never
        // propagates into the caller.
        try {
            block()
        } catch (e: Exception) {
            // Falls back to android.util.Log because the supplied logger is the thing that failed.
            Log.e(
                "VpnLoggerAdapter",
                "User logger threw exception (VPN continues working): ${e::class.java.simpleName}",
                e
            )
        }
    }

    /**
     * Every internal level is forwarded under the fixed tag "IpcClient", whatever the caller.
     */
    override fun d(message: String) = safeLog { logger.log(VpnLogger.Level.DEBUG, "IpcClient", message) }

    override fun i(message: String) = safeLog { logger.log(VpnLogger.Level.INFO, "IpcClient", message) }

    override fun e(message: String) = safeLog { logger.log(VpnLogger.Level.ERROR, "IpcClient", message) }

    override fun v(message: String) = safeLog { logger.log(VpnLogger.Level.VERBOSE, "IpcClient", message) }
}
