package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnUiState
import com.lanlevio.basevpn.vpn.internal.cache.VpnStateCache

/**
 * First state of a holder: Checking, with the last stable state from the cache as a hint.
 */
internal class VpnStateHolderInitialStateFactory(
    private val cache: VpnStateCache,
) {
    /**
     * Uses System.currentTimeMillis directly; an empty cache gives Checking with a null hint.
     */
    fun createCheckingState(): VpnUiState = VpnUiState.Checking(
        System.currentTimeMillis(),
        cache.load()?.let(VpnUiStateRules::extractLastKnownStatus),
    )
}
