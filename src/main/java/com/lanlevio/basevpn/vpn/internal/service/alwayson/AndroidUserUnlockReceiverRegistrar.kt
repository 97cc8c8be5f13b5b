/*
 * Keeps at most one receiver for the user-unlocked broadcast and, when that broadcast arrives,
 * launches the stored suspend callback on the supplied scope. Each registerIfNeeded call replaces
 * the callback first, so a repeat call while a receiver exists only swaps the action and returns
 * true. unregister removes the receiver and clears both fields, after which registerIfNeeded
 * builds and registers a new receiver.
 */
package com.lanlevio.basevpn.vpn.internal.service.alwayson

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.lanlevio.basevpn.vpn.internal.logger.Logger

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AndroidUserUnlockReceiverRegistrar(
    private val appContext: Context,
    private val scope: CoroutineScope,
    private val logger: Logger,
) : UserUnlockReceiverRegistrar {
    @Volatile
    private var callback: (suspend () -> Unit)? = null

    @Volatile
    private var receiver: BroadcastReceiver? = null

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun registerIfNeeded(onUserUnlocked: suspend () -> Unit): Boolean {
        callback = onUserUnlocked
        if (receiver != null) return true

        val createdReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != Intent.ACTION_USER_UNLOCKED) return
                // The callback is read at delivery time, so a callback swapped in after
                // registration is the one that runs.
                callback?.let { action ->
                    scope.launch(CoroutineName("user-unlocked")) { action() }
                }
            }
        }

        val filter = IntentFilter(Intent.ACTION_USER_UNLOCKED)
        // A registration failure is logged and returned as false; the receiver field stays null,
        // so a later call tries again.
        val registered = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(createdReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                appContext.registerReceiver(createdReceiver, filter)
            }
            true
        }.onFailure { error ->
            logger.e("UserUnlocked receiver registration failed: ${error.message}")
        }.getOrDefault(false)

        if (registered) receiver = createdReceiver
        return registered
    }

    override fun unregister() {
        val currentReceiver = receiver ?: return
        // An unregister failure is ignored, and both fields are cleared either way.
        runCatching { appContext.unregisterReceiver(currentReceiver) }
        receiver = null
        callback = null
    }

    private companion object {
        @Suppress("DEPRECATION")
        const val ACTION_USER_UNLOCKED = Intent.ACTION_USER_UNLOCKED
    }
}
