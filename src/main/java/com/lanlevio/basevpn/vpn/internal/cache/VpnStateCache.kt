package com.lanlevio.basevpn.vpn.internal.cache

import com.lanlevio.basevpn.vpn.api.VpnUiState

/**
 * Persistent store of the last stable VPN UI state.
 */
internal interface VpnStateCache {
    /**
     * Null when nothing is stored; the initial Checking state then has a null hint.
     */
    fun load(): VpnUiState?
    fun save(state: VpnUiState)
    fun clear()
    fun close()
}
