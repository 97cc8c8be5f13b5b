package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.CommandResult
import com.lanlevio.basevpn.vpn.api.RejectionReason
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.internal.ipc.IpcReadinessGate
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Executes VPN commands from queue sequentially.
 * 
 * Processes CONNECT and DISCONNECT commands in order:
 * - CONNECT: starts service, waits for IPC ready, then issues IPC start
 * - DISCONNECT: waits for IPC ready, then issues IPC stop
 * 
 * Completes command result when IPC call returns.
 */
internal class VpnCommandExecutor(
    private val commandQueue: CommandQueueConsumer,
    private val serviceStarter: ServiceStarterPort,
    private val readinessGate: IpcReadinessGate,
    private val ipcClient: VpnCommandIpcClient,
    private val commandCompletionNotifier: CommandCompletionNotifier?,
    private val logger: VpnLogger,
    private val config: VpnCommandExecutorConfig
) {
    private val rpcExecutor = VpnCommandRpcExecutor(ipcClient, logger, config.tag)
    private val started = AtomicBoolean(false)
    
    /**
     * Starts command execution loop.
     * 
     * @param scope Coroutine scope for execution
     * @param isShutdown Shutdown flag checked by execution loop
     */
    fun launch(
        scope: CoroutineScope,
        isShutdown: AtomicBoolean
    ) {
        // Only the first call starts a loop; a second caller gets a warning and no second
        // consumer, so commands are never polled concurrently.
        if (!started.compareAndSet(false, true)) {
            logger.log(VpnLogger.Level.WARNING, tag, "Command executor already started")
            return
        }
        
        scope.launch {
            logger.log(VpnLogger.Level.DEBUG, tag, "Command executor started")
            
            try {
                // The flag is checked only between commands, so a command already polled always
                // runs to completion before shutdown takes effect.
                while (!isShutdown.get()) {
                    // Poll next command (suspends until a command arrives or the queue shuts down)
                    val command = commandQueue.poll()
                    
                    // One failing command must not end the loop; the exception is caught per
                    // command so later queued commands still run.
                    try {
                        when (command) {
                            is CommandQueue.PendingCommand.Connect -> {
                                executeConnect(command)
                            }
                            
                            is CommandQueue.PendingCommand.Disconnect -> {
                                executeDisconnect(command)
                            }
                        }
                    } catch (e: Exception) {
                        logger.log(
                            VpnLogger.Level.ERROR,
                            tag,
                            "Command execution failed: ${e.javaClass.simpleName}",
                            e
                        )
                        // Complete command with rejection if not already completed
                        if (!command.result.isCompleted) {
                            // The result may already be completed before the failure, so it is
                            // rejected only if still pending; callers awaiting it are never left
                            // hanging.
                            command.result.complete(CommandResult.Rejected(RejectionReason.UNKNOWN_ERROR))
                        }
                    }
                }
            } catch (e: CommandQueue.ShutdownException) {
                logger.log(VpnLogger.Level.DEBUG, tag, "Command executor received shutdown signal: ${e.message}")
            }

            logger.log(VpnLogger.Level.DEBUG, tag, "Command executor stopped")
        }
    }
    
    private suspend fun executeConnect(command: CommandQueue.PendingCommand.Connect) {
        logger.log(VpnLogger.Level.DEBUG, tag, "Executing CONNECT command")
        
        // 1. Start VPN service
        val serviceStarted = serviceStarter.start()
        // Without a running service there is nothing to become IPC ready, so waiting for readiness
        // would only end in a timeout.
        if (!serviceStarted) {
            logger.log(VpnLogger.Level.ERROR, tag, "CONNECT rejected: failed to start VPN service")
            command.result.complete(CommandResult.Rejected(RejectionReason.SERVICE_START_FAILED))
            return
        }
        
        // 2. Wait for IPC ready
        if (!awaitReadyOrReject("connect", connectIpcTimeoutMs, "CONNECT", command.result)) {
            // The result was already completed with IPC_TIMEOUT inside awaitReadyOrReject.
            return
        }
        
        // 3. Issue start command via IPC, returns CommandResult directly
        val result = rpcExecutor.start(command.config.raw)

        // 4. Complete command result with actual IPC result
        command.result.complete(result)

        // 5. Notify completion
        if (result == CommandResult.Accepted) {
            logger.log(VpnLogger.Level.INFO, tag, "CONNECT command completed successfully")
            // The notifier runs only on Accepted; a rejected IPC result still completes the
            // command but triggers no notification.
            commandCompletionNotifier?.onCommandCompleted()
        }
    }
    
    /**
     * Disconnect does not start the service first; it relies on readiness alone.
     */
    private suspend fun executeDisconnect(command: CommandQueue.PendingCommand.Disconnect) {
        logger.log(VpnLogger.Level.DEBUG, tag, "Executing DISCONNECT command")
        
        // Wait for IPC ready
        if (!awaitReadyOrReject("disconnect", disconnectIpcTimeoutMs, "DISCONNECT", command.result)) {
            return
        }
        
        // Issue stop command via IPC, returns CommandResult directly
        val result = rpcExecutor.stop()

        // Complete command result with actual IPC result
        command.result.complete(result)

        // Notify completion
        if (result == CommandResult.Accepted) {
            logger.log(VpnLogger.Level.INFO, tag, "DISCONNECT command completed successfully")
            commandCompletionNotifier?.onCommandCompleted()
        }
    }
    
    private val connectIpcTimeoutMs: Long
        get() = config.connectIpcTimeoutMs

    private val disconnectIpcTimeoutMs: Long
        get() = config.disconnectIpcTimeoutMs

    private val tag: String
        get() = config.tag

    private suspend fun awaitReadyOrReject(
        source: String,
        timeoutMs: Long,
        commandName: String,
        commandResult: CompletableDeferred<CommandResult>
    ): Boolean {
        // The when covers only Ready and Timeout, so every readiness outcome either proceeds or
        // rejects the command.
        return when (val result = readinessGate.awaitReady(source, timeoutMs)) {
            is IpcReadinessGate.ReadyResult.Ready -> true
            is IpcReadinessGate.ReadyResult.Timeout -> {
                logger.log(
                    VpnLogger.Level.ERROR,
                    tag,
                    "$commandName rejected: IPC readiness timeout (attempts=${result.attempts})",
                    result.lastError
                )
                // Returning false tells the caller the command's result is already completed and
                // the IPC call must be skipped.
                commandResult.complete(CommandResult.Rejected(RejectionReason.IPC_TIMEOUT))
                false
            }
        }
    }
}
