/*
 * Holds the Always-On data kept in DataStore: an allowed flag and the last raw config, each with a
 * timestamp where zero means never set, plus write source and legacy-import status.
 */
package com.lanlevio.basevpn.vpn.internal.alwayson.store

import kotlinx.serialization.Serializable

/**
 * DataStore payload for Always-On persistence.
 */
@Serializable
data class AlwaysOnPersistentState(
    val schemaVersion: Int = SCHEMA_VERSION,
    val alwaysOnAllowed: Boolean = false,
    val alwaysOnAllowedUpdatedAtMs: Long = 0L,
    val lastRawConfig: String? = null,
    val lastRawConfigSavedAtMs: Long = 0L,
    val lastWriteSource: String? = null,
    val legacyPrefsMigrationComplete: Boolean = false,
) {
    companion object {
        /**
         * Stamped onto state by the legacy migration.
         */
        const val SCHEMA_VERSION = 1
    }
}
