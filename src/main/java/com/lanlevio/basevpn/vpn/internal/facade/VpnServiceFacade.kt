/*
 * Implements the client API on top of a remote client. Connect and disconnect switch to the
 * default dispatcher, pick an operation id and hand the command to an executor gated by IPC
 * readiness. State is read as a stream of remote events, each mapped to the public state.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import com.lanlevio.basevpn.vpn.api.VpnClientApi
import com.lanlevio.basevpn.vpn.api.VpnConfig
import com.lanlevio.basevpn.vpn.api.VpnState
import com.lanlevio.basevpn.vpn.internal.ipc.IpcReadinessGate
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * [VpnClientApi] over RPC: commands go through [VpnClientRpcExecutor], state events are mapped to
 * the public [VpnState]. A missing label gets a random operation id.
 */
internal class VpnServiceFacade(
    private val delegate: VpnRemoteClient,
    readinessGate: IpcReadinessGate,
    private val scope: CoroutineScope,
    private val defaultDispatcher: CoroutineDispatcher,
    private val logger: Logger,
) : VpnClientApi {
    /**
     * The readiness gate is only handed to the executor; the facade keeps no reference to it.
     */
    private val executor = VpnClientRpcExecutor(delegate, readinessGate)
    private val mapper = VpnStateMapper()

    override suspend fun connect(config: VpnConfig, label: String?) = withContext(defaultDispatcher) {
        // Any non-null label is used as is; only null gets a fresh random UUID string.
        val operationId = label ?: UUID.randomUUID().toString()
        logger.d("VpnServiceFacade: connect ($operationId)")
        // Only the raw config text is sent to the service.
        executor.start(config.raw, operationId)
    }

    override suspend fun disconnect(label: String?) = withContext(defaultDispatcher) {
        val operationId = label ?: UUID.randomUUID().toString()
        logger.d("VpnServiceFacade: disconnect ($operationId)")
        executor.stop(operationId)
    }

    /**
     * Each call builds a new flow from the delegate's events, collected in the facade's scope, and
     * maps every item to the public state.
     */
    override fun observeState(): Flow<VpnState> = delegate.stateEvents(scope).map(mapper::toPublicState)
}
