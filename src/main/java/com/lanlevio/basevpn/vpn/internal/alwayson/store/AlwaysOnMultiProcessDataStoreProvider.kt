package com.lanlevio.basevpn.vpn.internal.alwayson.store

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.core.MultiProcessDataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import com.lanlevio.basevpn.vpn.internal.alwayson.DirectBootUtils
import com.lanlevio.basevpn.vpn.platform.coroutines.ManagedScope
import com.lanlevio.basevpn.vpn.platform.coroutines.childScope
import com.lanlevio.basevpn.vpn.platform.coroutines.createRootScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Per-process, singleton-by-file `MultiProcessDataStore<AlwaysOnPersistentState>`.
 *
 * One canonical reference per JVM process: callers MUST always obtain the
 * DataStore through [get] so that no two parallel instances are created over
 * the same file.
 * - The datastore is created lazily inside a child of the installed parent scope,
 *   or inside a new root scope when none is installed.
 * - [closeForProcess] tears the scope down via `ManagedScope.close()`.
 */
internal object AlwaysOnMultiProcessDataStoreProvider {
    private const val FILE_NAME = "com.lanlevio.basevpn.always_on_state.json"

    private val lock = Any()

    @Volatile
    private var instance: DataStore<AlwaysOnPersistentState>? = null

    @VisibleForTesting
    @Volatile
    internal var createdInstancesCount: Int = 0
        private set

    private var managedScope: ManagedScope? = null

    @Volatile
    private var parentScope: CoroutineScope? = null

    private val postUnlockMigrationMutex = Mutex()

    @VisibleForTesting
    internal var ioDispatcherOverride: CoroutineDispatcher? = null

    fun dataStoreFile(context: Context): File =
        File(DirectBootUtils.deviceProtectedContext(context.applicationContext).filesDir, FILE_NAME)

    fun get(context: Context): DataStore<AlwaysOnPersistentState> {
        // Lock-free fast path; the volatile read sees an instance published under the lock.
        instance?.let { return it }
        return synchronized(lock) {
            // Re-checked under the lock so two racing callers never build two stores over one
            // file.
            instance?.let { return@synchronized it }
            val appContext = context.applicationContext
            val dispatcher = ioDispatcherOverride ?: Dispatchers.IO
            // Reads the parent scope once, so a scope installed later only affects stores built
            // after the next close.
            val scope = parentScope
                ?.let { it.childScope("always-on/multiprocess-datastore", dispatcher) }
                ?: createRootScope("always-on/multiprocess-datastore", dispatcher)
            // Kept so closeForProcess can cancel the scope the store runs in.
            managedScope = scope
            MultiProcessDataStoreFactory.create(
                serializer = AlwaysOnPersistentStateSerializer,
                // A corrupted file is replaced with the default state.
                corruptionHandler = ReplaceFileCorruptionHandler { AlwaysOnPersistentState() },
                migrations = listOf(AlwaysOnSharedPrefsDataMigration(appContext)),
                scope = scope.scope,
                produceFile = { dataStoreFile(appContext) },
            ).also {
                // Counted only after the factory returns, so a failed create leaves the count and
                // cache untouched.
                createdInstancesCount++
                instance = it
            }
        }
    }

    /**
     * Installs the scope that will own future multi-process DataStores.
     * When unset, [get] creates a new root scope instead.
     */
    fun installParentScope(scope: CoroutineScope) {
        parentScope = scope
    }

    /**
     * Returns the [CoroutineScope] backing the DataStore for the process,
     * creating the datastore if needed.
     */
    internal fun processScope(context: Context): CoroutineScope {
        get(context)
        // Taken under the lock because a concurrent closeForProcess can null the scope right after
        // get.
        return synchronized(lock) {
            requireNotNull(managedScope?.scope) { "Always-on DataStore scope is not initialized" }
        }
    }

    /**
     * Closes the scope of the per-process DataStore and drops the cached instance.
     */
    fun closeForProcess() {
        synchronized(lock) {
            // Closing cancels the store's scope; the next get builds a fresh store and scope.
            managedScope?.close()
            managedScope = null
            instance = null
        }
    }

    /**
     * Once the user is unlocked, merges the legacy credential-protected prefs
     * into the store a single time and removes the migrated legacy keys.
     */
    suspend fun ensureLegacyPrefsMigratedAfterUnlockIfNeeded(context: Context) {
        // Credential-protected prefs cannot be read while locked, so the migration waits for
        // unlock.
        if (!DirectBootUtils.isUserUnlocked(context)) return
        val dispatcher = ioDispatcherOverride ?: Dispatchers.IO
        withContext(dispatcher) {
            // Serializes concurrent callers so the merge and prefs removal run once.
            postUnlockMigrationMutex.withLock {
                val store = get(context)
                val currentState = store.data.first()
                // Done flag is persisted in the store, so the check holds across processes and
                // restarts.
                if (currentState.legacyPrefsMigrationComplete) return@withLock
                val prefs = DirectBootUtils
                    .credentialProtectedContext(context)
                    .getSharedPreferences("com.lanlevio.basevpn.always_on", Context.MODE_PRIVATE)
                val legacy = LegacyPrefsSnapshot.readFrom(prefs)
                // One timestamp captured before the update so a retried transform merges with the
                // same time.
                val now = System.currentTimeMillis()
                // The done flag is written in the same update as the merge, so a later run never
                // merges twice.
                store.updateData { current ->
                    current.mergeLegacyPrefs(
                        legacy,
                        now,
                        "legacy-ce-post-unlock",
                    ).copy(legacyPrefsMigrationComplete = true)
                }
                // Legacy keys are removed only after the store update succeeded; if it throws,
                // prefs stay for another attempt.
                if (!legacy.isEmpty) {
                    prefs
                        .edit()
                        .remove("always_on_allowed")
                        .remove("last_raw_config")
                        .commit()
                }
            }
        }
    }

    /**
     * Clears every field so each test starts with no store, no parent scope and no dispatcher
     * override.
     */
    @VisibleForTesting
    internal fun resetForTesting() {
        synchronized(lock) {
            managedScope?.close()
            managedScope = null
            instance = null
            createdInstancesCount = 0
            ioDispatcherOverride = null
            parentScope = null
        }
    }
}
