package com.lanlevio.basevpn.vpn.internal.logger

import android.util.Log
import com.lanlevio.basevpn.vpn.api.VpnLogger

/**
 * Adapter bridging a public [com.lanlevio.basevpn.vpn.api.VpnLogger] to the internal [Logger] contract.
 * Centralizes defensive try/catch so user logger exceptions never break VPN functionality.
 */
internal class VpnLoggerInternalAdapter(
    private val logger: VpnLogger,
    private val tag: String = "VpnService"
) : Logger {

    /** Executes a user logger action under a safety net to prevent crashes from propagating. */
    private inline fun safeLog(block: () -> Unit) {
        // Only Exception is caught; Errors such as OutOfMemoryError still propagate.
        try {
            block()
        } catch (e: Exception) {
            // Reports to Android Log directly, since the user logger just failed and cannot record
            // its own failure.
            Log.e("VpnLoggerInternalAdapter", "User logger threw exception (VPN continues working): ${e.javaClass.simpleName}", e)
            // VPN continues working - logging failure should never break user's VPN connection
        }
    }

    /**
     * Each level maps one-to-one onto VpnLogger.Level, always with the same tag.
     */
    override fun d(message: String) = safeLog {
        logger.log(VpnLogger.Level.DEBUG, tag, message)
    }

    override fun e(message: String) = safeLog {
        logger.log(VpnLogger.Level.ERROR, tag, message)
    }

    override fun i(message: String) = safeLog {
        logger.log(VpnLogger.Level.INFO, tag, message)
    }

    override fun v(message: String) = safeLog {
        logger.log(VpnLogger.Level.VERBOSE, tag, message)
    }
}
