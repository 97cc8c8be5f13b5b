/*
 * Wires the VPN engine that answers IPC requests to a holder that owns the IPC runtime's
 * lifecycle, and gives the service one place to reach both. The engine is built once from the
 * start, stop and state callbacks. The holder gets a factory for IpcRuntime that always hands out
 * that same engine. Calls about state, start preparation and disconnect preparation go to the
 * engine. Calls about starting the runtime, closing sockets and reading shutdown status go to the
 * holder.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.runtime.IpcRuntime
import com.lanlevio.basevpn.vpn.internal.ipc.server.RealVpnEngine
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class IpcRuntimeCoordinator(
    filesDir: File,
    scope: CoroutineScope,
    logger: Logger,
    directBootStateProvider: DirectBootStateProvider,
    resourceRegistry: ServiceResourceRegistry,
    rpcFileName: String,
    eventsFileName: String,
    timeProvider: () -> Long,
    startVpn: suspend (StartParams) -> Unit,
    stopVpn: suspend () -> Unit,
    fetchCurrentState: () -> ConnectionState,
) {
    /**
     * Declared before runtimeHolder so that it is already set if the holder calls its factory
     * during construction.
     */
    private val engine =
        RealVpnEngine(
            startVpn = startVpn,
            stopVpn = stopVpn,
            fetchCurrentState = fetchCurrentState,
            timeProvider = timeProvider,
        )

    private val runtimeHolder =
        IpcRuntimeHolder(
            scope = scope,
            logger = logger,
            directBootStateProvider = directBootStateProvider,
            resourceRegistry = resourceRegistry,
        ) {
            IpcRuntime(
                filesDir = filesDir,
                scope = scope,
                logger = logger,
                rpcFileName = rpcFileName,
                eventsFileName = eventsFileName,
                engineFactory = { engine },
            )
        }

    init {
        // Registered so that the engine's state listener is cleared together with the service's
        // other registered resources.
        resourceRegistry.register("engine-clear-state-listener") { engine.clearStateListener() }
    }

    fun notifyState(state: VpnState) = engine.notifyState(state)

    fun prepareStartOperation(operationId: String?) = engine.prepareStartOperation(operationId)

    fun prepareDisconnectWithReason(reason: DisconnectReason) = engine.prepareDisconnectWithReason(reason)

    fun startIfNeeded() = runtimeHolder.startIfNeeded()

    fun closeServerSocketsFast() = runtimeHolder.closeServerSocketsFast()

    fun lastRpcShutdownStatus() = runtimeHolder.lastRpcShutdownStatus()

    fun lastEventsShutdownStatus() = runtimeHolder.lastEventsShutdownStatus()
}
