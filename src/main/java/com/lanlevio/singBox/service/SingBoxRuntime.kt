/*
 * Holds the live sing-box resources of one VPN session and tears them down once. Reads and swaps
 * go through a private lock, while the close calls run outside it. After close, the accessors see
 * nulls, so writeLog does nothing and localDnsTransportOrNull returns null.
 */
package com.lanlevio.singBox.service

import android.os.ParcelFileDescriptor

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

internal class SingBoxRuntime(
    private var boxService: BoxServiceHandle?,
    private var commandServer: CommandServerHandle?,
    private var localDnsTransport: Any?,
    private val setDefaultInterfaceListener: ((Any?) -> Unit)?,
    private val stopDefaultNetworkMonitor: (suspend () -> Unit)?,
    private val runtimeScope: CoroutineScope?,
) {
    data class Snapshot(
        val boxService: BoxServiceHandle?,
        val commandServer: CommandServerHandle?,
        val tunDescriptor: ParcelFileDescriptor?,
        val localDnsTransport: Any?,
        val runtimeScope: CoroutineScope?,
    )

    /**
     * Set only through setTunDescriptor. The runtime owns it and closes it when it is replaced or
     * when the runtime closes.
     */
    private var tunDescriptor: ParcelFileDescriptor? = null
    private val lock = Any()
    /**
     * Flips to true once. setTunDescriptor checks it inside the lock, so a descriptor that arrives
     * after close is not stored.
     */
    private val closed = AtomicBoolean(false)

    fun localDnsTransportOrNull(): Any? {
        return synchronized(lock) { localDnsTransport }
    }

    /**
     * Calls the injected callback without taking the lock, and does nothing when no callback was
     * given.
     */
    fun setDefaultInterfaceListener(listener: Any?) {
        setDefaultInterfaceListener?.invoke(listener)
    }

    fun setTunDescriptor(pfd: ParcelFileDescriptor) {
        // Swaps the descriptor under the lock and closes the old one outside it, ignoring close
        // failures; after close the new descriptor is not kept but closed.
        val oldDescriptor = synchronized(lock) {
            if (closed.get()) return@synchronized pfd
            val old = tunDescriptor
            tunDescriptor = pfd
            old
        }
        runCatching { oldDescriptor?.close() }
    }

    fun writeLog(message: String) {
        synchronized(lock) { commandServer }?.writeMessage(message)
    }

    suspend fun close() {
        // Only the first call proceeds. Later or concurrent calls return at once, even before the
        // first call finishes.
        if (!closed.compareAndSet(false, true)) {
            return
        }

        // Detach all resources under the lock, then release them one by one outside it.
        val snapshot = synchronized(lock) {
            val service = boxService
            boxService = null

            val server = commandServer
            commandServer = null

            val descriptor = tunDescriptor
            tunDescriptor = null

            val dnsTransport = localDnsTransport
            localDnsTransport = null

            val scope = runtimeScope
            Snapshot(service, server, descriptor, dnsTransport, scope)
        }

        // Order matters: the callbacks and the scope stop first, the command server is detached
        // from the service before the service closes, and the TUN descriptor closes last. Each
        // step sits in runCatching, so one failure does not skip the rest.
        runCatching { setDefaultInterfaceListener?.invoke(null) }
        runCatching { stopDefaultNetworkMonitor?.invoke() }
        runCatching { 
            snapshot.runtimeScope?.cancel() 
        }

        runCatching { 
            snapshot.commandServer?.setService(null) 
        }
        runCatching {
            snapshot.boxService?.close()
        }
        runCatching {
            snapshot.commandServer?.close()
        }

        runCatching {
            snapshot.tunDescriptor?.close()
        }
    }
}
