/*
 * Lazily builds one IPC runtime and starts it on a coroutine once the user is unlocked; the socket
 * close and shutdown status calls act on whichever runtime is current. Creation uses
 * double-checked locking on a volatile field. Each created runtime registers a cleanup that stops
 * it, waiting at most 2000 ms, and then clears the field so a later start can build a new one.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.internal.ipc.runtime.IpcRuntime
import com.lanlevio.basevpn.vpn.internal.ipc.server.RpcServerShutdownStatus
import com.lanlevio.basevpn.vpn.internal.ipc.server.state.EventsServerShutdownStatus
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class IpcRuntimeHolder(
    private val scope: CoroutineScope,
    private val logger: Logger,
    private val directBootStateProvider: DirectBootStateProvider,
    private val resourceRegistry: ServiceResourceRegistry,
    private val runtimeFactory: () -> IpcRuntime,
) {

    @Volatile
    internal var runtime: IpcRuntime? = null
    private val creationLock = Any()

    /**
     * The fast path reads the volatile field without locking. The second check inside the lock
     * keeps two concurrent callers from both running the factory and registering two cleanups.
     */
    private fun getOrCreateRuntime(): IpcRuntime {
        runtime?.let { return it }

        synchronized(creationLock) {
            val existing = runtime
            if (existing != null) return existing

            val created = runtimeFactory()
            runtime = created
            resourceRegistry.register("ipc-runtime") {
                created.stopAndJoin(2000L)
                runtime = null
            }
            return created
        }
    }

    data class FastCloseStatus(
        val rpcClosed: Boolean,
        val eventsClosed: Boolean,
    )

    /**
     * With no runtime, or if the runtime call throws, both flags stay true, so the result reports
     * the sockets as closed. runCatching drops any exception.
     */
    fun closeServerSocketsFast(): FastCloseStatus {
        var rpcClosed = true
        var eventsClosed = true
        runCatching {
            runtime?.closeServerSocketsFast()?.let {
                rpcClosed = it.rpcClosed
                eventsClosed = it.eventsClosed
            }
        }
        return FastCloseStatus(rpcClosed = rpcClosed, eventsClosed = eventsClosed)
    }

    fun lastEventsShutdownStatus(): EventsServerShutdownStatus? {
        return runtime?.lastEventsShutdownStatus()
    }

    fun lastRpcShutdownStatus(): RpcServerShutdownStatus? {
        return runtime?.lastRpcShutdownStatus()
    }

    /**
     * Before the user unlocks the device, startIfNeeded returns without creating anything.
     */
    fun shouldStartNow(): Boolean {
        return directBootStateProvider.isUserUnlocked()
    }

    fun startIfNeeded() {
        scope.launch(scope.childCoroutineName("ipc-start")) {
            if (!shouldStartNow()) return@launch
            val runtime = getOrCreateRuntime()
            try {
                runtime.start()
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                logger.e("IpcRuntimeHolder: IPC start error: ${t.message}", t)
            }
        }
    }
}
