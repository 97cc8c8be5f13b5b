/*
 * Keeps the current default network up to date from system callbacks and hands each change to an
 * optional listener in a coroutine. start registers the callback and stop unregisters it.
 */
package com.lanlevio.singBox.bg

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tracks the system default network through a default-network callback; changes go to [onChange] in [scope]. */
class DefaultNetworkListener(
    private val connectivityManager: ConnectivityManager,
    private val scope: CoroutineScope,
) {
    @Volatile
    var network: Network? = null
        private set

    @Volatile
    var onChange: ((Network?) -> Unit)? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(network)

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) = update(network)

        override fun onLost(network: Network) {
            // Only the loss of the network held now clears it; losing any other network is
            // ignored.
            if (this@DefaultNetworkListener.network == network) update(null)
        }
    }

    private fun update(value: Network?) {
        network = value
        // The listener is read when the coroutine runs, not when the change happens. The field is
        // updated right away, before the listener is called.
        scope.launch { onChange?.invoke(value) }
    }

    fun start() {
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        // Failures are swallowed, such as a stop with no earlier start, which the system rejects
        // for an unregistered callback.
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
    }
}
