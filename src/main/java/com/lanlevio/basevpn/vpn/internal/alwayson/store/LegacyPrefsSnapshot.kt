package com.lanlevio.basevpn.vpn.internal.alwayson.store

import android.content.SharedPreferences

/**
 * Snapshot of legacy SharedPreferences values.
 *
 * @property alwaysOnAllowed Legacy Always-On allowed flag, or null if not present.
 * @property lastRawConfig Last applied Always-On config string, or null if not present / blank.
 */
internal data class LegacyPrefsSnapshot(
    val alwaysOnAllowed: Boolean? = null,
    val lastRawConfig: String? = null,
) {

    /**
     * Returns true if there is nothing to migrate, i.e. both values are absent or unusable.
     */
    val isEmpty: Boolean
        get() = alwaysOnAllowed == null && lastRawConfig == null

    companion object {
        val EMPTY = LegacyPrefsSnapshot()

        /**
         * Reads legacy Always-On values from SharedPreferences in a best-effort manner.
         *
         * Rules:
         * - If keys are absent, returns null for those fields.
         * - For lastRawConfig, a blank string means "not set" and is treated as null.
         * - Does not apply any normalization/validation besides "not blank".
         */
        fun readFrom(prefs: SharedPreferences): LegacyPrefsSnapshot {
            // contains() is checked first because getBoolean cannot tell a stored false from a
            // missing key; only a present key yields non-null.
            val allowed = if (prefs.contains("always_on_allowed")) {
                prefs.getBoolean("always_on_allowed", false)
            } else {
                null
            }

            // Missing key -> null. Blank string -> treated as not set.
            val raw = if (prefs.contains("last_raw_config")) {
                // The default of null plus the blank check folds absent, null and whitespace-only
                // values into one null result.
                prefs.getString("last_raw_config", null).takeIf { !it.isNullOrBlank() }
            } else {
                null
            }

            // Both fields null here equals EMPTY, so isEmpty reports nothing to migrate.
            return LegacyPrefsSnapshot(
                alwaysOnAllowed = allowed,
                lastRawConfig = raw,
            )
        }
    }
}
