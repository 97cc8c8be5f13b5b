package com.lanlevio.basevpn.vpn.internal.cache

import com.lanlevio.basevpn.vpn.api.VpnUiState

/**
 * No-op cache used as a safe fallback when state persistence is unavailable.
 */
internal object NoOpVpnStateCache : VpnStateCache {
    /**
     * Loading always yields no state and writes are discarded, so callers behave as if nothing was
     * ever cached.
     */
    override fun load(): VpnUiState? = null
    override fun save(state: VpnUiState) = Unit
    override fun clear() = Unit
    override fun close() = Unit
}
