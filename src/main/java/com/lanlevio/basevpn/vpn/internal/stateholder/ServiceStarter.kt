/*
 * Starts and stops the configured VpnService through intents, and retries a start only when it
 * fails with IllegalStateException. start() loops up to MAX_START_ATTEMPTS times and waits with a
 * doubling delay before each retry. Each attempt is handed to tryStartServiceOnce, which turns the
 * outcome into a StartResult that start() either returns on or retries. stop() sends one stop
 * request and only logs failures. start() suspends while it waits, so it must be called from a
 * coroutine.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.core.content.ContextCompat
import com.lanlevio.basevpn.vpn.api.VpnLogger
import kotlinx.coroutines.delay

/**
 * Service starter with exponential backoff retry.
 *
 * Uses 1 initial attempt + up to 2 retries (3 total).
 *
 * Delays between retries: 100ms, 200ms
 */
internal class ServiceStarter(
    private val context: Context,
    private val serviceClass: Class<out VpnService>,
    private val logger: VpnLogger,
) : ServiceStarterPort {
    companion object {
        private const val TAG = "ServiceStarter"
        private const val MAX_START_ATTEMPTS = 3
        private const val RETRY_BASE_DELAY_MS = 100L
    }

    /**
     * Success and Failure end the loop in start(); Retry carries its exception so it can be logged
     * if every attempt fails.
     */
    private sealed interface StartResult {
        data object Success : StartResult
        data class Retry(val error: Exception) : StartResult
        data object Failure : StartResult
    }

    /**
     * Start VPN service with retry logic.
     *
     * Uses exponential backoff: 100ms, 200ms
     * - Returns true if service started successfully
     * - Returns false if all retries exhausted or fatal error (SecurityException)
     *
     * [SECURITY EXCEPTION]
     * If SecurityException is thrown (missing VPN permission), method returns
     * immediately false without retries.
     */
    override suspend fun start(): Boolean {
        // The final log is reached only when every attempt returned Retry, so this is non-null
        // there.
        var lastError: Exception? = null
        repeat(MAX_START_ATTEMPTS) { attemptIndex ->
            val attempt = attemptIndex + 1

            if (attempt > 1) {
                // Attempt 1 skips this block; attempt 2 waits 100 * (1 shl 0) = 100 ms and attempt
                // 3 waits 100 * (1 shl 1) = 200 ms.
                val delay = RETRY_BASE_DELAY_MS * (1L shl (attempt - 2))
                logger.log(VpnLogger.Level.DEBUG, TAG, "Retrying service start (attempt $attempt/$MAX_START_ATTEMPTS)")
                delay(delay)
            }

            // Because repeat is inline, these returns leave start() itself, not just the current
            // iteration.
            when (val result = tryStartServiceOnce(attempt)) {
                is StartResult.Success -> return true
                is StartResult.Retry -> lastError = result.error
                is StartResult.Failure -> return false
            }
        }

        logger.log(
            VpnLogger.Level.ERROR,
            TAG,
            "Failed to start VPN service after $MAX_START_ATTEMPTS attempts",
            lastError,
        )
        return false
    }

    private fun tryStartServiceOnce(attempt: Int): StartResult {
        val intent = Intent(context, serviceClass).apply {
            putExtra("com.lanlevio.basevpn.vpn.extra.STARTED_BY_APP", true)
        }
        return try {
            // From API 26, startForegroundService is used, which requires the started service to
            // call startForeground shortly after it starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logger.log(
                    VpnLogger.Level.DEBUG,
                    TAG,
                    "Starting VPN service (attempt $attempt): ${serviceClass.simpleName}",
                )
                ContextCompat.startForegroundService(context, intent)
            } else {
                context.startService(intent)
            }
            StartResult.Success
        } catch (e: SecurityException) {
            logger.log(
                VpnLogger.Level.ERROR,
                TAG,
                "Failed to start VPN service: missing VPN permission",
                e,
            )
            StartResult.Failure
        } catch (e: IllegalStateException) {
            // Treated as transient: the start is retried
            val level = if (attempt < MAX_START_ATTEMPTS) VpnLogger.Level.WARNING else VpnLogger.Level.ERROR
            // Logged at WARNING on attempts 1 and 2 and at ERROR on attempt 3, after which no
            // retry follows.
            logger.log(
                level,
                TAG,
                "Failed to start VPN service (attempt $attempt): ${e.javaClass.simpleName}",
                e,
            )
            StartResult.Retry(e)
        } catch (e: Exception) {
            // This handler must stay after the two above, since SecurityException and
            // IllegalStateException are also Exceptions. Anything caught here ends start() with
            // false and no retry.
            logger.log(
                VpnLogger.Level.ERROR,
                TAG,
                "Failed to start VPN service: ${e.javaClass.simpleName}",
                e,
            )
            StartResult.Failure
        }
    }

    /**
     * Stop VPN service.
     */
    override fun stop() {
        val intent = Intent(context, serviceClass)
        try {
            logger.log(VpnLogger.Level.DEBUG, TAG, "Stopping VPN service: ${serviceClass.simpleName}")
            // Failures are only logged; stop() reports nothing to its caller.
            context.stopService(intent)
        } catch (e: Exception) {
            logger.log(VpnLogger.Level.WARNING, TAG, "Failed to stop VPN service: ${e.javaClass.simpleName}", e)
        }
    }
}
