package com.lanlevio.basevpn.vpn.internal.alwayson

import android.content.Context
import androidx.datastore.core.DataStore
import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnMultiProcessDataStoreProvider
import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnPersistentState
import com.lanlevio.basevpn.vpn.internal.service.alwayson.AlwaysOnEntitlementStorePort
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withContext

/**
 * DataStore-backed entitlement flag for always-on capability.
 *
 * What it stores:
 * - `alwaysOnAllowed` plus a small amount of metadata (updated timestamp, source tag).
 *
 * How it works:
 * - Uses shared multi-process DataStore held in an internal provider.
 * - `getAlwaysOnAllowed`, `observeAlwaysOnAllowed`, and `setAlwaysOnAllowed` expose the flag.
 */
internal class AlwaysOnEntitlementStore(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AlwaysOnEntitlementStorePort {
    private val dataStore: DataStore<AlwaysOnPersistentState> =
        AlwaysOnMultiProcessDataStoreProvider.get(context)

    override suspend fun getAlwaysOnAllowed(): Boolean = withContext(ioDispatcher) {
        AlwaysOnMultiProcessDataStoreProvider.ensureLegacyPrefsMigratedAfterUnlockIfNeeded(context)
        dataStore.data.first().alwaysOnAllowed
    }

    /**
     * onStart runs the migration check on every collection, before the first value. Unlike the
     * other methods it is not moved to ioDispatcher, so it runs in the collector's context.
     */
    fun observeAlwaysOnAllowed(): Flow<Boolean> {
        // distinctUntilChanged suppresses emissions from writes that change only the config,
        // timestamps or source tag.
        return dataStore.data
            .onStart {
                AlwaysOnMultiProcessDataStoreProvider.ensureLegacyPrefsMigratedAfterUnlockIfNeeded(context)
            }
            .map { it.alwaysOnAllowed }
            .distinctUntilChanged()
    }

    suspend fun setAlwaysOnAllowed(allowed: Boolean) {
        withContext(ioDispatcher) {
            AlwaysOnMultiProcessDataStoreProvider.ensureLegacyPrefsMigratedAfterUnlockIfNeeded(context)
            val nowMs = System.currentTimeMillis()
            // copy keeps lastRawConfig and lastRawConfigSavedAtMs. The source tag is replaced with this
            // store's value.
            dataStore.updateData { current ->
                current.copy(
                    alwaysOnAllowed = allowed,
                    alwaysOnAllowedUpdatedAtMs = nowMs,
                    lastWriteSource = "entitlement-api",
                )
            }
        }
    }
}
