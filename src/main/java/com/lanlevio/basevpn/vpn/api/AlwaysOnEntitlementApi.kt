package com.lanlevio.basevpn.vpn.api

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

/**
 * Whether the app allows the system to start the VPN as always-on.
 */
interface AlwaysOnEntitlementApi {
    fun observeAlwaysOnAllowed(): Flow<Boolean>
    fun setAlwaysOnAllowed(allowed: Boolean)
    /**
     * Unlike setAlwaysOnAllowed, this returns a Job the caller can join or cancel.
     */
    fun setAlwaysOnAllowedAsync(allowed: Boolean): Job
}
