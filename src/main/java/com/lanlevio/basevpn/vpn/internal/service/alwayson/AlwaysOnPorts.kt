/*
 * Ports for always-on support: system always-on and lockdown queries that may return null,
 * registration of a user-unlock receiver, a store for the last raw config, and the entitlement
 * store.
 */
package com.lanlevio.basevpn.vpn.internal.service.alwayson

interface SystemAlwaysOnQueries {
    fun queryAlwaysOn(): Boolean?
    fun queryLockdownEnabled(): Boolean?
}

interface UserUnlockReceiverRegistrar {
    fun registerIfNeeded(onUserUnlocked: suspend () -> Unit): Boolean
    fun unregister()
}

interface AlwaysOnConfigStorePort {
    suspend fun readLastRawConfig(): String?
    suspend fun saveLastRawConfig(rawConfig: String)
}

interface AlwaysOnEntitlementStorePort {
    suspend fun getAlwaysOnAllowed(): Boolean
}
