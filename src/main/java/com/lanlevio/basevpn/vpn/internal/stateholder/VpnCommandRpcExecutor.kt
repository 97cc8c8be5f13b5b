/*
 * Turns connect and disconnect requests into a CommandResult by running one IPC client call at a
 * time through executeRpc. A call that returns normally yields Accepted. A thrown exception is
 * logged with the command label and mapped by its type to a Rejected reason.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.CommandResult
import com.lanlevio.basevpn.vpn.api.RejectionReason
import com.lanlevio.basevpn.vpn.api.VpnLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * Executes RPC commands to the OS VPN service through the IPC client
 * and maps exceptions to [RejectionReason] values.
 */
internal class VpnCommandRpcExecutor(
    private val ipcClient: VpnCommandIpcClient,
    private val logger: VpnLogger,
    private val tag: String,
) {
    suspend fun start(config: String): CommandResult =
        executeRpc("CONNECT") { ipcClient.start(config, null) }

    suspend fun stop(): CommandResult =
        executeRpc("DISCONNECT") { ipcClient.stop(null) }

    private suspend fun executeRpc(
        command: String,
        block: suspend () -> Unit,
    ): CommandResult =
        try {
            block()
            CommandResult.Accepted
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than mapped, so a cancelled coroutine stays
            // cancelled instead of reporting a rejected command. This catch must stay above the
            // generic Exception catch.
            throw e
        } catch (e: IOException) {
            logger.log(VpnLogger.Level.ERROR, tag, "$command RPC failed: IOException", e)
            CommandResult.Rejected(RejectionReason.IPC_CONNECTION_FAILED)
        } catch (e: TimeoutException) {
            logger.log(VpnLogger.Level.ERROR, tag, "$command RPC failed: TimeoutException", e)
            CommandResult.Rejected(RejectionReason.IPC_TIMEOUT)
        } catch (e: SecurityException) {
            logger.log(VpnLogger.Level.ERROR, tag, "$command RPC failed: SecurityException (IPC security check failed)", e)
            // A failed security check gets the same reason as an I/O failure, so callers cannot
            // tell the two apart from the result; only the log text differs.
            CommandResult.Rejected(RejectionReason.IPC_CONNECTION_FAILED)
        } catch (e: Exception) {
            // Any other Exception becomes UNKNOWN_ERROR. Throwables that are not Exceptions, such
            // as Errors, are not caught and propagate to the caller.
            logger.log(VpnLogger.Level.ERROR, tag, "$command RPC failed: ${e.javaClass.simpleName}", e)
            CommandResult.Rejected(RejectionReason.UNKNOWN_ERROR)
        }
}
