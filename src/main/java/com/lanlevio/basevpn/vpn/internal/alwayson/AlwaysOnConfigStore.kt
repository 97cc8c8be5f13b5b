/*
 * Saves and reads the last raw VPN config string in the always-on DataStore shared through the
 * provider. Each call switches to the IO dispatcher and runs the legacy-prefs migration check
 * before it touches the DataStore. Saves also record a timestamp and a source tag.
 */
package com.lanlevio.basevpn.vpn.internal.alwayson

import android.content.Context
import androidx.datastore.core.DataStore
import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnMultiProcessDataStoreProvider
import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnPersistentState
import com.lanlevio.basevpn.vpn.internal.service.alwayson.AlwaysOnConfigStorePort
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * DataStore-backed store that keeps the last raw VPN config string.
 *
 * How it works:
 * - Uses a shared multi-process DataStore held in an internal provider.
 * - `saveLastRawConfig` updates DataStore with `lastRawConfig`, `lastRawConfigSavedAtMs`, and source.
 */
internal class AlwaysOnConfigStore(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AlwaysOnConfigStorePort {
    /**
     * The DataStore comes from the provider's shared multi-process store, so writes here must keep
     * fields owned by other stores.
     */
    private val dataStore: DataStore<AlwaysOnPersistentState> =
        AlwaysOnMultiProcessDataStoreProvider.get(context)

    override suspend fun readLastRawConfig(): String? = withContext(ioDispatcher) {
        // Runs before the first read so any pending legacy-prefs migration is handled before the
        // data is read.
        AlwaysOnMultiProcessDataStoreProvider.ensureLegacyPrefsMigratedAfterUnlockIfNeeded(context)
        // first() takes one current snapshot instead of observing, and the result may be null.
        dataStore.data.first().lastRawConfig
    }

    override suspend fun saveLastRawConfig(rawConfig: String) {
        withContext(ioDispatcher) {
            AlwaysOnMultiProcessDataStoreProvider.ensureLegacyPrefsMigratedAfterUnlockIfNeeded(context)
            // Taken before updateData, so it records the call time, not the commit time.
            val nowMs = System.currentTimeMillis()
            // copy keeps alwaysOnAllowed and its metadata, and only the source tag is overwritten.
            dataStore.updateData { current ->
                current.copy(
                    lastRawConfig = rawConfig,
                    lastRawConfigSavedAtMs = nowMs,
                    lastWriteSource = "save-last-raw-config",
                )
            }
        }
    }
}
