/*
 * Relays the default network's interface name and index to the libbox InterfaceUpdateListener
 * currently set. start routes the network listener's change callback to push and then sends the
 * current network. stop detaches the listener. setListener sends the current network at once.
 */
package com.lanlevio.singBox.bg

import android.net.ConnectivityManager
import android.net.Network
import com.lanlevio.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/** Pushes the default network's interface to the libbox listener whenever it changes. */
class DefaultNetworkMonitor(
    private val connectivityManager: ConnectivityManager,
    private val listener: DefaultNetworkListener,
) {
    @Volatile
    private var interfaceListener: InterfaceUpdateListener? = null

    suspend fun start() {
        listener.onChange = ::push
        listener.start()
        push(listener.network)
    }

    suspend fun stop() {
        listener.stop()
        listener.onChange = null
        interfaceListener = null
    }

    fun setListener(listener: InterfaceUpdateListener?) {
        interfaceListener = listener
        push(this.listener.network)
    }

    private fun push(network: Network?) {
        val target = interfaceListener ?: return
        val name = network?.let { connectivityManager.getLinkProperties(it)?.interfaceName }
        // The index is -1 when there is no name, the lookup throws or it finds no interface. A
        // null network therefore reports an empty name with index -1.
        val index = name?.let { runCatching { NetworkInterface.getByName(it)?.index }.getOrNull() } ?: -1
        target.updateDefaultInterface(name ?: "", index, false, false)
    }
}
