package com.lanlevio.basevpn.vpn.internal.alwayson.store

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataMigration
import com.lanlevio.basevpn.vpn.internal.alwayson.DirectBootUtils

/**
 * Imports legacy Always-On preferences (device-protected, and credential-protected once the user
 * is unlocked) into the DataStore, then clears the legacy keys from those preferences.
 */
class AlwaysOnSharedPrefsDataMigration(
  private val appContext: Context,
) : DataMigration<AlwaysOnPersistentState> {

  /**
   * Stays true until a run happens with the user unlocked, so migrations during locked boots
   * repeat.
   */
  @Volatile
  private var credentialPrefsImported = false

  override suspend fun shouldMigrate(currentData: AlwaysOnPersistentState): Boolean =
    !currentData.legacyPrefsMigrationComplete

  override suspend fun migrate(currentData: AlwaysOnPersistentState): AlwaysOnPersistentState {
    val timeMs = System.currentTimeMillis()
    val unlocked = DirectBootUtils.isUserUnlocked(appContext)
    credentialPrefsImported = unlocked
    val deSnap = LegacyPrefsSnapshot.readFrom(devicePrefs(appContext))
    // Credential-protected storage is unreadable before first unlock, so it counts as empty then.
    val ceSnap = if (unlocked) LegacyPrefsSnapshot.readFrom(credentialPrefs(appContext)) else LegacyPrefsSnapshot.EMPTY
    var state = currentData.copy(schemaVersion = AlwaysOnPersistentState.SCHEMA_VERSION)
    // Device-protected values merge first and win; credential-protected ones only fill fields
    // still unset.
    state = state.mergeLegacyPrefs(deSnap, timeMs, "legacy-de")
    state = state.mergeLegacyPrefs(ceSnap, timeMs, "legacy-ce")
    // Legacy migration only counts as complete once credential-protected prefs were readable.
    return state.copy(legacyPrefsMigrationComplete = unlocked)
  }

  override suspend fun cleanUp() {
    clearLegacyKeys(devicePrefs(appContext))
    // Credential-protected keys stay until a migrate run with the user unlocked has imported them.
    if (credentialPrefsImported) {
      clearLegacyKeys(credentialPrefs(appContext))
    }
  }

  private fun clearLegacyKeys(preferences: SharedPreferences) {
    preferences
      .edit()
      .remove("always_on_allowed")
      .remove("last_raw_config")
      .commit()
  }

  private fun credentialPrefs(context: Context): SharedPreferences {
    val ceContext = DirectBootUtils.credentialProtectedContext(context)
    return ceContext.getSharedPreferences("com.lanlevio.basevpn.always_on", Context.MODE_PRIVATE)
  }

  private fun devicePrefs(context: Context): SharedPreferences {
    val deContext = DirectBootUtils.deviceProtectedContext(context)
    return deContext.getSharedPreferences("com.lanlevio.basevpn.always_on", Context.MODE_PRIVATE)
  }
}
