/*
 * Builds the parts that keep the UI state store in step with the VPN service over IPC and starts
 * them together. The event processor, listener, heartbeat monitor and periodic sync all share the
 * same store, config and logger. The contact tracker they share is seeded at construction time, so
 * contact recorded by one is seen by the others. The state processor is handed only to the events
 * listener, which applies the IPC events it receives.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnLogger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * Synchronizes UI state with server-side VPN state via IPC.
 *
 * [start] starts, once, the [VpnIpcEventsListener], the [VpnHeartbeatMonitor]
 * and the [VpnPeriodicStateSync], which share one [IpcContactTracker].
 */
internal class VpnStateSynchronizationCoordinator(
    private val scope: CoroutineScope,
    private val ipcClient: VpnStateSyncClient,
    private val stateStore: VpnUiStateStore,
    private val socketProbe: RpcSocketProbe,
    private val isShutdown: AtomicBoolean,
    private val logger: VpnLogger,
    private val config: VpnStateSynchronizationConfig,
) {

    /**
     * Reads the configured clock on every access instead of keeping one value.
     */
    private val now
        get() = config.timeProvider()

    private val started = AtomicBoolean(false)
    /**
     * Seeded when the coordinator is built, so elapsed contact time already counts before start is
     * called.
     */
    private val contactTracker = IpcContactTracker(initialContactMs = now)

    private val eventProcessor = VpnIpcStateProcessor(
        stateStore = stateStore,
        logger = logger,
        config = config,
    )
    private val eventsListener = VpnIpcEventsListener(
        scope = scope,
        ipcClient = ipcClient,
        stateStore = stateStore,
        eventProcessor = eventProcessor,
        contactTracker = contactTracker,
        logger = logger,
        config = config,
    )
    private val heartbeatMonitor = VpnHeartbeatMonitor(
        scope = scope,
        stateStore = stateStore,
        isShutdown = isShutdown,
        logger = logger,
        config = config,
        contactTracker = contactTracker,
    )
    private val periodicStateSync = VpnPeriodicStateSync(
        scope = scope,
        ipcClient = ipcClient,
        stateStore = stateStore,
        socketProbe = socketProbe,
        isShutdown = isShutdown,
        logger = logger,
        config = config,
        contactTracker = contactTracker,
    )

    /**
     * Returns the periodic sync object itself, typed as the notifier interface, so callers report
     * command completion straight to it.
     */
    val commandCompletionNotifier: CommandCompletionNotifier
        get() = periodicStateSync

    fun start() {
        // compareAndSet makes a second or concurrent call only log a warning and return, so no
        // component is started twice.
        if (!started.compareAndSet(false, true)) {
            logger.log(VpnLogger.Level.WARNING, config.tag, "State synchronization already started")
            return
        }

        // Started in this order: events listener, heartbeat monitor, then periodic sync.
        eventsListener.start()
        heartbeatMonitor.start()
        periodicStateSync.start()
    }
}
