package com.lanlevio.basevpn.vpn.internal.alwayson

import android.content.Context

/**
 * Migration helper that moves SharedPreferences from credential-protected
 * storage into device-protected storage.
 *
 * What it migrates:
 * - A preferences file by name.
 *
 * How it works:
 * - If the user is still locked, it does nothing.
 * - If the preferences file in device-protected storage already has entries, it does nothing.
 * - Otherwise it moves the file from credential-protected storage.
 *
 * When it fails:
 * - Any exception is swallowed; the migration is best-effort and non-fatal.
 */
internal object AlwaysOnStoreMigration {
    fun migratePrefsIfNeeded(context: Context, prefsName: String) {
        val appContext = context.applicationContext
        val deviceContext = DirectBootUtils.deviceProtectedContext(appContext)
        // Credential-protected storage cannot be read before the user unlocks, so the move waits
        // until then.
        if (!DirectBootUtils.isUserUnlocked(appContext)) return

        val deviceStore = deviceContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A device store with entries is never replaced by the move. An existing file with zero
        // entries is still moved over.
        if (deviceStore.all.isNotEmpty()) return

        // A failure is ignored. A later call tries again while the device store stays empty.
        runCatching {
            val credentialContext = DirectBootUtils.credentialProtectedContext(appContext)
            deviceContext.moveSharedPreferencesFrom(credentialContext, prefsName)
        }
    }
}
