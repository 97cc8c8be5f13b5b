/*
 * Merges one legacy snapshot into the state, filling each field only while its timestamp is still
 * zero.
 */
@file:JvmName("AlwaysOnSharedPrefsDataMigrationKt")

package com.lanlevio.basevpn.vpn.internal.alwayson.store

/** Copies legacy values into [AlwaysOnPersistentState] when new state still holds defaults. */
internal fun AlwaysOnPersistentState.mergeLegacyPrefs(
  legacy: LegacyPrefsSnapshot,
  timestampMs: Long,
  source: String,
): AlwaysOnPersistentState {
  if (legacy.isEmpty) return this
  var state = this
  // Because the migration merges device prefs first, a credential-protected flag is ignored once
  // the device flag has set this timestamp.
  if (legacy.alwaysOnAllowed != null && state.alwaysOnAllowedUpdatedAtMs == 0L) {
    state =
      state.copy(
        alwaysOnAllowed = legacy.alwaysOnAllowed,
        alwaysOnAllowedUpdatedAtMs = timestampMs,
        lastWriteSource = source,
      )
  }
  // When both fields are taken, lastWriteSource ends as this call's source.
  if (legacy.lastRawConfig != null && state.lastRawConfigSavedAtMs == 0L) {
    state =
      state.copy(
        lastRawConfig = legacy.lastRawConfig,
        lastRawConfigSavedAtMs = timestampMs,
        lastWriteSource = source,
      )
  }
  return state
}
