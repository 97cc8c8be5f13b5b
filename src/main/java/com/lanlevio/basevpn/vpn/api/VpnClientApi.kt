package com.lanlevio.basevpn.vpn.api

import kotlinx.coroutines.flow.Flow

/**
 * Facade for UI and non-service layers.
 *
 * It forwards commands and exposes state.
 */
interface VpnClientApi {
    /**
     * Optional [label]; defaults to null.
     */
    suspend fun connect(config: VpnConfig, label: String? = null)

    /**
     * Optional [label] as in [connect].
     */
    suspend fun disconnect(label: String? = null)

    /**
     * Commands return nothing, so state changes are observed only through this flow.
     */
    fun observeState(): Flow<VpnState>
}
