/*
 * Screens connect and disconnect requests before they reach the command queue. Each failed check
 * logs the reason and returns a Rejected result. Only a request that passes every check goes to
 * the enqueue callback, and that callback's result is returned unchanged. All outside state is
 * read through the callbacks bundle.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.CommandResult
import com.lanlevio.basevpn.vpn.api.RejectionReason
import com.lanlevio.basevpn.vpn.api.VpnConfig
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnUiState

/**
 * Command API facade for VpnStateHolder.
 */
internal class VpnStateHolderCommandFacade(
    private val logger: VpnLogger,
    private val tag: String,
    private val configValidator: VpnConfigValidator,
    private val callbacks: VpnStateHolderCommandCallbacks,
) {
    /**
     * Checks run in a fixed order: shutdown, then config validation, then state admission. So a
     * shut-down holder reports SHUTDOWN even for an invalid config, and an invalid config is
     * rejected without reading the current state.
     */
    suspend fun connect(config: VpnConfig): CommandResult {
        if (callbacks.isShutdown()) {
            logger.log(VpnLogger.Level.WARNING, tag, "connect() rejected: ${RejectionReason.SHUTDOWN}")
            return CommandResult.Rejected(RejectionReason.SHUTDOWN)
        }

        configValidator.validate(config)?.let { violation ->
            logger.log(VpnLogger.Level.WARNING, tag, "connect() rejected: invalid config - $violation")
            return CommandResult.Rejected(RejectionReason.INVALID_CONFIG)
        }

        val state = callbacks.currentState()
        // shuttingDown is passed as false because the shutdown case has already returned above.
        // The state read just before is the same one logged when the command is enqueued.
        VpnCommandAdmissionRules.connectRejectionReason(shuttingDown = false, currentState = state)
            ?.let { reason ->
                logger.log(VpnLogger.Level.DEBUG, tag, "connect() rejected: $reason")
                return CommandResult.Rejected(reason)
            }

        logger.log(
            VpnLogger.Level.INFO,
            tag,
            "connect() enqueued (current state: ${state::class.simpleName})",
        )
        return callbacks.enqueueConnect(config)
    }

    /**
     * Uses the same order as connect, minus validation, because disconnect carries no config.
     */
    suspend fun disconnect(): CommandResult {
        if (callbacks.isShutdown()) {
            logger.log(VpnLogger.Level.WARNING, tag, "disconnect() rejected: ${RejectionReason.SHUTDOWN}")
            return CommandResult.Rejected(RejectionReason.SHUTDOWN)
        }

        val state = callbacks.currentState()
        VpnCommandAdmissionRules.disconnectRejectionReason(shuttingDown = false, currentState = state)
            ?.let { reason ->
                logger.log(VpnLogger.Level.DEBUG, tag, "disconnect() rejected: $reason")
                return CommandResult.Rejected(reason)
            }

        logger.log(
            VpnLogger.Level.INFO,
            tag,
            "disconnect() enqueued (current state: ${state::class.simpleName})",
        )
        return callbacks.enqueueDisconnect()
    }
}
