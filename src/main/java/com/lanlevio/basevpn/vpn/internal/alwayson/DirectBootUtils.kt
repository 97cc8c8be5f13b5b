/*
 * Supplies the app-wide context, which uses credential-protected storage, a device-protected
 * storage context readable before unlock, and whether the current user is unlocked.
 */
package com.lanlevio.basevpn.vpn.internal.alwayson

import android.content.Context
import android.os.UserManager

internal object DirectBootUtils {
    fun credentialProtectedContext(context: Context): Context = context.applicationContext

    fun deviceProtectedContext(context: Context): Context =
        context.applicationContext.createDeviceProtectedStorageContext()

    /**
     * A missing UserManager counts as locked.
     */
    fun isUserUnlocked(context: Context): Boolean =
        context.applicationContext.getSystemService(UserManager::class.java)?.isUserUnlocked == true
}
