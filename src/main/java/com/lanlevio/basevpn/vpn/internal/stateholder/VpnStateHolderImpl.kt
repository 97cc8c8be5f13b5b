/*
 * Implements the public state holder by passing each call to a collaborator given to the
 * constructor: reads go to the UI state store, connect and disconnect go to the command facade,
 * and shutdown goes to the shutdown coordinator. Construction logs the cached starting state and
 * then starts the runtime, so state sync and command handling begin as soon as the object exists
 * and no separate start call is needed.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnConfig
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnStateHolder
import com.lanlevio.basevpn.vpn.api.VpnStateHolderShutdown
import com.lanlevio.basevpn.vpn.api.VpnUiState

import kotlinx.coroutines.flow.StateFlow

/**
 * Production [VpnStateHolder] implementation for process UI synchronization.
 *
 * The holder combines:
 * - cached snapshot reads via [stateStore],
 * - live state synchronization via runtime,
 * - serialized command dispatch via command facade.
 */
internal class VpnStateHolderImpl(
    private val logger: VpnLogger,
    private val stateStore: VpnUiStateStore,
    private val commandFacade: VpnStateHolderCommandFacade,
    private val shutdownCoordinator: VpnStateHolderShutdownCoordinator,
    private val runtime: VpnStateHolderRuntime
) : VpnStateHolder,
    VpnStateHolderShutdown {

    override val state: StateFlow<VpnUiState> = stateStore.state

    init {
        logger.log(VpnLogger.Level.INFO, TAG, "VpnStateHolder initialized")
        val initialState = stateStore.current()
        // The hint exists only when the cached state is Checking; for any other state it is null
        // and is logged as "null".
        val initialHint = (initialState as? VpnUiState.Checking)?.lastKnownStatus
        logger.log(
            VpnLogger.Level.DEBUG,
            TAG,
            "Initial state: ${initialState::class.simpleName} (hint: $initialHint)"
        )
        // Runs last, so the logged initial state is the cached snapshot read before state sync
        // starts.
        runtime.start()
    }

    override suspend fun connect(config: VpnConfig) = commandFacade.connect(config)

    override suspend fun disconnect() = commandFacade.disconnect()

    override fun currentState(): VpnUiState = stateStore.current()

    override fun shutdown() = shutdownCoordinator.shutdown()

    /**
     * Runs the same shutdown steps, then suspends until the coordinator's join returns.
     */
    suspend fun shutdownAndJoin() = shutdownCoordinator.shutdownAndJoin()

    companion object {
        const val TAG = "VpnStateHolder"
    }
}
