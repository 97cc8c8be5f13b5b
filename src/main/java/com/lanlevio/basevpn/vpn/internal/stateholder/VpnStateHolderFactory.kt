/*
 * Builds the VPN state holder and every collaborator it needs, creating each dependency before the
 * parts that consume it. The shared cache supplies both the initial checking state and the UI
 * state store. The command executor takes the queue, service starter, readiness gate and IPC
 * client, and it reports completions through the sync coordinator's notifier. A single
 * AtomicBoolean is handed to the shutdown coordinator, sync coordinator, runtime, executor launch
 * and command facade, so all of them read one flag. The facade's enqueue callbacks await the
 * queue's result, so a connect or disconnect call suspends until its queued command resolves.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import android.content.Context
import android.net.VpnService
import com.lanlevio.basevpn.vpn.api.RejectionReason
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.internal.cache.VpnStateCache
import com.lanlevio.basevpn.vpn.internal.ipc.DefaultIpcReadinessGate
import com.lanlevio.basevpn.vpn.internal.ipc.client.LocalSocketConnector
import com.lanlevio.basevpn.vpn.internal.ipc.client.VpnIpcClient
import com.lanlevio.basevpn.vpn.platform.coroutines.ScopeTag
import com.lanlevio.basevpn.vpn.platform.coroutines.createRootScope
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers

/**
 * Factory для создания VpnStateHolderImpl.
 *
 * Инкапсулирует создание и настройку всех зависимостей.
 */
internal object VpnStateHolderFactory {

    /**
     * Creates the default internal [VpnStateHolderImpl] implementation.
     *
     * @param context Context used to start the VPN service.
     * @param serviceClass VpnService class used for service start/bind operations.
     * @param filesDir App files directory for IPC socket paths.
     * @param rpcSocketName RPC socket name for the IPC client, readiness gate and socket probe.
     * @param eventsSocketName Events socket name passed to the IPC client.
     * @param logger Logger shared by all created components.
     * @param cache Shared cache used by initial-state restore and store hydration.
     * @return Fully-wired internal state-holder implementation.
     */
    fun create(
        context: Context,
        serviceClass: Class<out VpnService>,
        filesDir: File,
        rpcSocketName: String,
        eventsSocketName: String,
        logger: VpnLogger,
        cache: VpnStateCache,
    ): VpnStateHolderImpl {
        // === CommandQueue ===
        val queue = CommandQueue(logger = logger)

        // === ServiceStarter ===
        val serviceStarter = ServiceStarter(
            context = context,
            serviceClass = serviceClass,
            logger = logger,
        )

        // === IPC Wiring ===
        val ipcLogger = VpnLoggerAdapter(logger)
        // The IPC client gets the adapted logger and both socket names. The RPC socket name is
        // also reused by the readiness gate and the file socket probe, so all three must refer to
        // the same socket.
        val ipcClient = VpnIpcClient(
            filesDir = filesDir,
            logger = ipcLogger,
            rpcFileName = rpcSocketName,
            eventsFileName = eventsSocketName,
        )
        // The connector and the readiness gate both do their socket work on Dispatchers.IO, while
        // the root scope created below runs on Dispatchers.Default.
        val ipcSocketConnector = LocalSocketConnector(
            filesDir = filesDir,
            ioDispatcher = Dispatchers.IO,
        )
        // The gate is built on the connector and the RPC socket name, and only the executor
        // receives it. The IPC client reaches the executor and the sync coordinator only through
        // separate adapters.
        val ipcReadinessGate = DefaultIpcReadinessGate(
            connector = ipcSocketConnector,
            rpcSocketName = rpcSocketName,
            ioDispatcher = Dispatchers.IO,
            logger = ipcLogger,
        )

        // === Config Validator ===
        val configValidator = VpnConfigValidator(
            maxConfigSizeChars = 500_000,
            maxJsonErrorMessageLength = 200,
        )

        // === Root Scope ===
        val rootScope = createRootScope(ScopeTag("VpnStateHolder"), Dispatchers.Default)

        // === Initial State ===
        val initialState = VpnStateHolderInitialStateFactory(
            cache = cache,
        ).createCheckingState()

        // === UiState Store ===
        val uiStateStore = VpnUiStateStore(
            initialState = initialState,
            cache = cache,
        )

        // === Shutdown & Control ===
        val shutdownRequested = AtomicBoolean(false)
        // The coordinator receives its teardown steps as lambdas. Pending queued commands are
        // rejected with SHUTDOWN, the root scope and the shared cache are closed, and joinScope
        // suspends until the root job finishes. The coordinator is given the same
        // shutdownRequested flag that the facade's isShutdown callback reads.
        val shutdownCoordinator = run {
            VpnStateHolderShutdownCoordinator(
                logger = logger,
                tag = "VpnStateHolder",
                isShutdown = shutdownRequested,
                closePendingCommands = { queue.closeAndClearSync(RejectionReason.SHUTDOWN) },
                closeScope = { rootScope.close() },
                closeCache = { cache.close() },
                joinScope = {
                    rootScope.job.join()
                },
            )
        }

        // === State Sync Coordinator ===
        val stateSyncCoordinator = VpnStateSynchronizationCoordinator(
            scope = rootScope.scope,
            ipcClient = VpnStateSyncClientAdapter(ipcClient),
            stateStore = uiStateStore,
            socketProbe = FileRpcSocketProbe(
                filesDir = filesDir,
                socketName = rpcSocketName,
            ),
            isShutdown = shutdownRequested,
            logger = logger,
            config = VpnStateSynchronizationConfig(
                tag = "VpnStateHolder",
                timeProvider = System::currentTimeMillis,
                eventsHeartbeatCheckIntervalMs = 5000L,
                eventsHeartbeatTimeoutMs = 45000L,
                heartbeatStateChangeGracePeriodMs = 5000L,
                eventsBufferCapacity = 16,
                serviceUnavailableGracePeriodMs = 500L,
                stateSyncSkipIfEventsRecentMs = 10000L,
                stateSyncInitialDelayMs = 500L,
                stateSyncIntervalMs = 15000L,
                postCommandVerifyDelayMs = 500L,
            ),
        )

        // === Executor ===
        val commandExecutor = VpnCommandExecutor(
            commandQueue = queue,
            serviceStarter = serviceStarter,
            readinessGate = ipcReadinessGate,
            ipcClient = VpnCommandIpcClientAdapter(ipcClient),
            commandCompletionNotifier = stateSyncCoordinator.commandCompletionNotifier,
            logger = logger,
            config = VpnCommandExecutorConfig(
                tag = "VpnStateHolder",
                connectIpcTimeoutMs = 5000L,
                disconnectIpcTimeoutMs = 2000L,
            ),
        )

        // === Runtime Coordinator ===
        val runtimeCoordinator = VpnStateHolderRuntime(
            logger = logger,
            tag = "VpnStateHolder",
            isShutdown = shutdownRequested,
            startStateSync = stateSyncCoordinator::start,
            startCommandExecutor = { commandExecutor.launch(rootScope.scope, shutdownRequested) },
        )

        // === Command Facade ===
        val commandFacade = VpnStateHolderCommandFacade(
            logger = logger,
            tag = "VpnStateHolder",
            configValidator = configValidator,
            callbacks = VpnStateHolderCommandCallbacks(
                isShutdown = { shutdownRequested.get() },
                currentState = { uiStateStore.current() },
                enqueueConnect = { config -> queue.enqueueConnect(config).await() },
                enqueueDisconnect = { queue.enqueueDisconnect().await() },
            ),
        )

        // === Create VpnStateHolderImpl ===
        return VpnStateHolderImpl(
            logger = logger,
            stateStore = uiStateStore,
            commandFacade = commandFacade,
            shutdownCoordinator = shutdownCoordinator,
            runtime = runtimeCoordinator,
        )
    }
}
