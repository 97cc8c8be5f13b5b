/*
 * Forms the abstract base of a VpnService that builds a VpnController and the start, stop,
 * always-on and IPC coordinators around it, then tears them down in two phases. onCreate must
 * finish before anything else, because nearly all collaborators are lateinit and are created there
 * in a fixed order. Commands reach the controller from three sources: start intents, socket RPC
 * calls routed through the always-on coordinator, and system callbacks such as revoke or task
 * removal. State changes flow back through the controller or updateState into
 * ConnectionStateManager and out to IPC clients as VpnState. The atomic destroying flag is set
 * first in onDestroy, and most entry points check it to refuse or skip work during shutdown.
 */
package com.lanlevio.basevpn.vpn.internal.service

import android.annotation.SuppressLint
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import com.lanlevio.basevpn.vpn.domain.VpnController
import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason
import com.lanlevio.basevpn.vpn.domain.port.ClockPort
import com.lanlevio.basevpn.vpn.domain.usecase.ConnectUseCase
import com.lanlevio.basevpn.vpn.domain.usecase.DisconnectUseCase
import com.lanlevio.basevpn.vpn.internal.alwayson.AlwaysOnConfigStore
import com.lanlevio.basevpn.vpn.internal.alwayson.AlwaysOnEntitlementStore
import com.lanlevio.basevpn.vpn.internal.alwayson.DirectBootUtils
import com.lanlevio.basevpn.vpn.internal.applications.ApplicationsFilterProvider
import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationEntry
import com.lanlevio.basevpn.vpn.internal.ipc.common.StartParams
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.notification.NotificationManagerContract
import com.lanlevio.basevpn.vpn.internal.service.alwayson.AlwaysOnCoordinator
import com.lanlevio.basevpn.vpn.internal.service.alwayson.AndroidUserUnlockReceiverRegistrar
import com.lanlevio.basevpn.vpn.internal.service.alwayson.SystemAlwaysOnQueries
import com.lanlevio.basevpn.vpn.internal.service.alwayson.VpnStateExtras
import com.lanlevio.basevpn.vpn.internal.state.ConnectionStateManager
import com.lanlevio.basevpn.vpn.internal.state.toDomain
import com.lanlevio.basevpn.vpn.internal.utils.LibDispatchers
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand
import com.lanlevio.basevpn.vpn.internal.utils.asPort
import com.lanlevio.basevpn.vpn.platform.configuration.IVpnConfiguration
import com.lanlevio.basevpn.vpn.platform.coroutines.ManagedScope
import com.lanlevio.basevpn.vpn.platform.coroutines.ProcessScope
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import com.lanlevio.basevpn.vpn.platform.coroutines.childScope
import com.lanlevio.basevpn.vpn.platform.logging.AttemptTrace
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityFlow
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessKind
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityProcessLabel
import com.lanlevio.basevpn.vpn.platform.logging.PlatformObservabilityPort
import com.lanlevio.basevpn.vpn.platform.logging.toDomainFlow
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Subclasses supply the two socket file names and the protocol hooks startVpnConnection and
 * stopVpnConnection, and may override wrapConfig, canStartAlwaysOnBeforeUserUnlock and the system
 * always-on queries.
 */
@SuppressLint("VpnServicePolicy")
abstract class BaseVpnService<T : IVpnConfiguration> :
    VpnService(),
    LifecycleOwner,
    KoinComponent,
    StopVpnCommand {

    companion object {
        /**
         * This action marks UI warmup traffic in two places: startCoordinator's predicate matches
         * it on start intents, and the bind callbacks match it to count UI bindings.
         */
        const val ACTION_WARMUP = "ACTION_WARMUP"
        /**
         * This value bounds how long onDestroy blocks the main thread waiting for the background
         * shutdown job, and it is also the threshold above which phase A timing is logged as an
         * error.
         */
        private const val MAX_MAIN_THREAD_SHUTDOWN_WAIT_MS = 200L
    }

    /**
     * Every lifecycle callback must call its matching pre-super method before calling super, so
     * that the exposed Lifecycle sees create, start and destroy events.
     */
    private val dispatcher = ServiceLifecycleDispatcher(this)
    val logger: Logger by inject { parametersOf(this) }
    val libDispatchers: LibDispatchers by inject()
    private val processScope: ProcessScope by inject()
    /**
     * Its state.value is the single source read by the fetchCurrentState RPC and by the always-on
     * state refresh.
     */
    private val connectionStateManager: ConnectionStateManager by inject { parametersOf(this) }
    val notificationManager: NotificationManagerContract by inject { parametersOf(this, this) }
    val applicationsFilterProvider: ApplicationsFilterProvider by inject()

    /**
     * Stays empty until warmUpApplicationsFilter runs, and each later call replaces the whole set
     * rather than merging into it.
     */
    var cachedApplicationsFilter: Set<VpnApplicationEntry> = emptySet()

    /**
     * Created in onCreate before the scopes, because initCoroutineScopes registers the service job
     * into it; onDestroy drains it with closeAll.
     */
    private lateinit var resourceRegistry: ServiceResourceRegistry

    /**
     * The service scope hangs under processScope on the IO dispatcher, and the controller (default
     * dispatcher) and IPC runtime (IO) scopes are created as its children.
     */
    private lateinit var serviceManagedScope: ManagedScope

    lateinit var serviceScope: CoroutineScope

    private lateinit var controllerScope: CoroutineScope
    private lateinit var ipcRuntimeScope: CoroutineScope

    private lateinit var ipcRuntimeCoordinator: IpcRuntimeCoordinator

    /**
     * The shutdown scope is a separate child of processScope, outside the service scope tree, and
     * it is closed only after the onDestroy cleanup job completes.
     */
    private lateinit var shutdownManagedScope: ManagedScope
    private lateinit var shutdownScope: CoroutineScope

    /**
     * Wall-clock milliseconds are shared by the controller clock, the IPC coordinator and the
     * default updateState timestamp, so all of them stamp time consistently.
     */
    private val timeProvider: () -> Long = System::currentTimeMillis
    private val controllerClock = ClockPort { timeProvider() }

    private lateinit var controller: VpnController<T>
    private lateinit var connectUseCase: ConnectUseCase<T>
    private lateinit var disconnectUseCase: DisconnectUseCase<T>
    private lateinit var stopCoordinator: ServiceStopCoordinator<T>
    private lateinit var startCoordinator: ServiceStartCoordinator<T>
    private lateinit var alwaysOnCoordinator: AlwaysOnCoordinator<T>
    /**
     * Guards the double-checked creation of alwaysOnCoordinator, which can be reached from
     * onCreate, from the IPC start RPC and from both coordinators.
     */
    private val alwaysOnCoordinatorCreationLock = Any()

    private val observability by lazy { PlatformObservabilityPort(logger) }

    /**
     * A plain Binder with no interface, returned only to warmup binds so the UI can hold a binding
     * that keeps the service alive.
     */
    private val localBinder: IBinder = Binder()
    /**
     * Tracks whether a UI warmup binding is present; the controller and onTaskRemoved read this to
     * decide their behaviour.
     */
    private val warmupBindingTracker = WarmupBindingTracker()
    /**
     * Starts false and is set to true as the first step of onDestroy, after which
     * ensureServiceActive throws and the stop, IPC and revoke paths return early.
     */
    private val destroying = AtomicBoolean(false)

    /**
     * The tunnel lambdas route to the applications filter warmup and to the subclass start and
     * stop hooks, and the broadcaster updates ConnectionStateManager and forwards to
     * notifyIpcState. The disconnect lambda reads ipcRuntimeCoordinator only when invoked, so it
     * depends on onCreate having assigned that coordinator.
     */
    private fun buildController(): VpnController<T> =
        VpnController(
            libDispatchers.asPort(),
            ServiceTunnel(
                ::warmUpApplicationsFilter,
                { configuration: T -> startVpnConnection(configuration) },
                { stopVpnConnection() },
            ),
            ServiceNotifier(notificationManager, logger),
            ServiceIpcBroadcaster(connectionStateManager, ::notifyIpcState),
            { reason: DisconnectReason -> ipcRuntimeCoordinator.prepareDisconnectWithReason(reason) },
            controllerClock,
            { stopSelf() },
            { warmupBindingTracker.isUiBound() },
            controllerScope,
            observability,
        )

    /**
     * Maps the three socket RPC commands: start goes through the always-on coordinator together
     * with the config and operation id, stop goes through stopVpn with the RPC reason, and state
     * fetch returns the current ConnectionState.
     */
    private fun createIpcRuntimeCoordinator(
        directBootStateProvider: DirectBootStateProvider,
    ): IpcRuntimeCoordinator =
        IpcRuntimeCoordinator(
            filesDir = filesDir,
            scope = ipcRuntimeScope,
            logger = logger,
            directBootStateProvider = directBootStateProvider,
            resourceRegistry = resourceRegistry,
            rpcFileName = socketRpcFileName(),
            eventsFileName = socketEventsFileName(),
            timeProvider = timeProvider,
            startVpn = { params: StartParams ->
                logger.d("BaseVpnService: process startVpn IPC command")
                ensureAlwaysOnCoordinatorInitialized().onRpcStart(params.config, params.operationId)
            },
            stopVpn = {
                logger.d("BaseVpnService: process stopVpn IPC command")
                stopVpn()
            },
            fetchCurrentState = {
                logger.d("BaseVpnService: process fetchCurrentState IPC command")
                connectionStateManager.state.value
            },
        )

    /**
     * Only the first successful call uses directBootStateProvider; later calls return the existing
     * instance and ignore the argument. The bound reference
     * ipcRuntimeCoordinator::prepareStartOperation and the serviceScope access are evaluated at
     * creation time, so both must already be initialized. The connect lambda drops the
     * AttemptTrace and converts the flow before calling connectUseCase.
     */
    private fun ensureAlwaysOnCoordinatorInitialized(
        directBootStateProvider: DirectBootStateProvider? = null,
    ): AlwaysOnCoordinator<T> {
        // This lock-free fast path is taken once the instance exists, which covers every call
        // after onCreate.
        if (::alwaysOnCoordinator.isInitialized) return alwaysOnCoordinator
        synchronized(alwaysOnCoordinatorCreationLock) {
            // Checked again under the lock so that two threads racing past the fast path cannot
            // each build a coordinator.
            if (!::alwaysOnCoordinator.isInitialized) {
                val configStore = AlwaysOnConfigStore(applicationContext, libDispatchers.io)
                val entitlementStore = AlwaysOnEntitlementStore(applicationContext, libDispatchers.io)
                alwaysOnCoordinator =
                    AlwaysOnCoordinator(
                        logger,
                        configStore,
                        entitlementStore,
                        object : SystemAlwaysOnQueries {
                            // Routed through the open methods so that subclass overrides also
                            // apply to the coordinator's view of system always-on.
                            override fun queryAlwaysOn(): Boolean? = querySystemAlwaysOn()

                            override fun queryLockdownEnabled(): Boolean? = querySystemLockdownEnabled()
                        },
                        directBootStateProvider
                            ?: DirectBootStateProvider { DirectBootUtils.isUserUnlocked(applicationContext) },
                        AndroidUserUnlockReceiverRegistrar(applicationContext, serviceScope, logger),
                        { rawConfig: String -> canStartAlwaysOnBeforeUserUnlock(rawConfig) },
                        { rawConfig: String -> wrapConfig(rawConfig) },
                        { configuration: T, flow: ObservabilityFlow, _: AttemptTrace ->
                            connectUseCase.execute(configuration, flow.toDomainFlow())
                        },
                        ipcRuntimeCoordinator::prepareStartOperation,
                        ::ensureIpcIsRunning,
                        { notifyIpcState(connectionStateManager.state.value, 0L, null) },
                        { destroying.get() },
                        ::ensureServiceActive,
                    )
            }
            return alwaysOnCoordinator
        }
    }

    /**
     * Passed together with filesDir to IpcRuntimeCoordinator as the RPC socket name; the events
     * name below is passed in the same way.
     */
    abstract fun socketRpcFileName(): String

    abstract fun socketEventsFileName(): String

    /**
     * The base class returns null for every raw config, so the always-on coordinator gets no
     * configuration unless a subclass overrides this method.
     */
    open fun wrapConfig(rawConfig: String): T? = null

    /**
     * The base class returns false for every config, so always-on start before user unlock is
     * refused unless a subclass overrides this method.
     */
    open fun canStartAlwaysOnBeforeUserUnlock(rawConfig: String): Boolean = false

    suspend fun fetchApplicationsFilter() = applicationsFilterProvider.provide()

    /**
     * The controller's tunnel calls this method; duplicates from the provider collapse in toSet.
     */
    internal suspend fun warmUpApplicationsFilter() {
        cachedApplicationsFilter = fetchApplicationsFilter().toSet()
    }

    /**
     * check throws IllegalStateException with the action in its message once destroying is set,
     * for example "Service is shutting down, cannot restart VPN".
     */
    internal fun ensureServiceActive(action: String) {
        check(!destroying.get()) {
            "Service is shutting down, cannot $action"
        }
    }

    /**
     * Called from onCreate, from warmup bind and rebind, and by the always-on coordinator. While
     * shutdown runs it only logs, so the sockets closed in onDestroy are not restarted.
     */
    internal fun ensureIpcIsRunning() {
        if (destroying.get()) {
            logger.d("ensureIpcIsRunning: skipped (destroying)")
            return
        }
        ipcRuntimeCoordinator.startIfNeeded()
    }

    /**
     * For a subclass named MyVpn, this produces scope names "service#MyVpn" and
     * "service#MyVpn/shutdown". The service job is registered so closeAll in onDestroy handles it.
     */
    private fun initCoroutineScopes() {
        val serviceScopeName = "service#${this::class.simpleName}"
        val managedService = processScope.childScope(serviceScopeName, libDispatchers.io)
        serviceManagedScope = managedService
        serviceScope = managedService.scope
        controllerScope =
            serviceScope
                .childScope("controller#VpnController", libDispatchers.default)
                .scope
        ipcRuntimeScope =
            serviceScope
                .childScope("ipc-runtime", libDispatchers.io)
                .scope
        val shutdownManaged = processScope.childScope("$serviceScopeName/shutdown", libDispatchers.io)
        shutdownManagedScope = shutdownManaged
        shutdownScope = shutdownManaged.scope
        resourceRegistry.registerJob(serviceScopeName, serviceManagedScope.job)
    }

    /**
     * The order matters: the registry comes before the scopes, the controller comes before the
     * coordinators that call into it, and the IPC coordinator comes before the always-on
     * coordinator, whose creation binds prepareStartOperation.
     */
    override fun onCreate() {
        dispatcher.onServicePreSuperOnCreate()
        super.onCreate()
        ObservabilityProcessLabel.install(this, ObservabilityProcessKind.VPN)
        resourceRegistry = ServiceResourceRegistry()
        initCoroutineScopes()
        logger.d("BaseVpnService created")

        controller = buildController()
        connectUseCase = ConnectUseCase(observability = observability, controller = controller)
        disconnectUseCase =
            DisconnectUseCase(observability = observability, controller = controller)
        stopCoordinator =
            ServiceStopCoordinator(
                logger,
                connectionStateManager,
                disconnectUseCase,
                { ensureAlwaysOnCoordinatorInitialized() },
                ::ensureServiceActive,
                { destroying.get() },
                { ::controller.isInitialized },
            )
        startCoordinator =
            ServiceStartCoordinator(
                logger,
                notificationManager,
                serviceScope,
                { ensureAlwaysOnCoordinatorInitialized() },
                { action: String? -> action == ACTION_WARMUP },
            )
        resourceRegistry.registerJob("controller", controller.job)

        // The same provider is shared by IPC and always-on so both see one unlock check; a
        // coordinator created lazily elsewhere would build its own.
        val directBootStateProvider = DirectBootStateProvider { DirectBootUtils.isUserUnlocked(applicationContext) }
        ipcRuntimeCoordinator =
            createIpcRuntimeCoordinator(
                directBootStateProvider,
            )
        ensureAlwaysOnCoordinatorInitialized(directBootStateProvider)
        // Launched so that onCreate does not wait on the snapshot refresh.
        serviceScope.launch(serviceScope.childCoroutineName("always-on-init")) {
            alwaysOnCoordinator.refreshInitialSnapshot()
        }
        ensureIpcIsRunning()
        registerShutdownResources()
    }

    /**
     * Регистрирует ресурсы, закрываемые при завершении сервиса.
     */
    private fun registerShutdownResources() {
        resourceRegistry.register("always-on-datastore", close = { })

        // During closeAll in onDestroy, this entry calls the subclass protocol stop hook.
        resourceRegistry.register("protocol-stop") {
            stopVpnConnection()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStart(
        intent: Intent?,
        startId: Int,
    ) {
        // The deprecated path dispatches the lifecycle start event the same way onStartCommand
        // does.
        dispatcher.onServicePreSuperOnStart()
        super.onStart(intent, startId)
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        dispatcher.onServicePreSuperOnStart()
        super.onStartCommand(intent, flags, startId)
        // The super result is discarded; the restart mode reported to the system comes from
        // startCoordinator.
        return startCoordinator.handleStartCommand(intent)
    }

    /**
     * Warmup binds start IPC if needed, count the UI binding and return localBinder. All other
     * actions, including the platform VPN action, get the VpnService binder from super.
     */
    override fun onBind(intent: Intent?): IBinder? {
        logger.d("BaseVpnService onBind")
        return when (intent?.action) {
            ACTION_WARMUP -> {
                ensureIpcIsRunning()
                warmupBindingTracker.onWarmupBind()
                localBinder
            }
            // Для VPN-интерфейса нужен стандартный binder из VpnService/Binder.
            "android.net.VpnService" -> super.onBind(intent)
            else -> super.onBind(intent)
        }
    }

    override fun onRebind(intent: Intent?) {
        logger.d("BaseVpnService onRebind")
        super.onRebind(intent)
        // A warmup client binding again after onUnbind returned true arrives here, not in onBind.
        if (intent?.action == ACTION_WARMUP) {
            ensureIpcIsRunning()
            warmupBindingTracker.onWarmupBind()
        }
    }

    /**
     * Returning true for every action makes the system call onRebind on later binds, which is how
     * repeated warmup binds are still counted. Only warmup unbinds change the tracker.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        logger.d("BaseVpnService onUnbind")
        when (intent?.action) {
            ACTION_WARMUP -> warmupBindingTracker.onWarmupUnbind()
            "android.net.VpnService" -> Unit
            else -> Unit
        }
        return true
    }

    /**
     * Does nothing if onCreate never built the controller; otherwise it passes whether a UI warmup
     * binding is still held.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        logger.d("BaseVpnService onTaskRemoved")
        if (::controller.isInitialized) {
            controller.onTaskRemoved(warmupBindingTracker.isUiBound())
        }
    }

    /**
     * VpnService.isAlwaysOn exists from API 29; this returns null below that level or if the call
     * throws, so null means unknown rather than false.
     */
    open fun querySystemAlwaysOn(): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching { isAlwaysOn }.getOrNull()
    }

    /**
     * Same contract as querySystemAlwaysOn, applied to the system lockdown setting.
     */
    open fun querySystemLockdownEnabled(): Boolean? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        return runCatching { isLockdownEnabled }.getOrNull()
    }

    /**
     * Once the controller exists, external state goes through publishExternalState so the
     * controller stays authoritative. Before that, the update is written straight to the state
     * manager and IPC, with no error text.
     */
    fun updateState(
        newState: ConnectionState,
        timeStamp: Long = timeProvider(),
    ) {
        logger.i("BaseVpnService State updated: $newState")
        if (::controller.isInitialized) {
            controller.publishExternalState(newState.toDomain(), timeStamp)
        } else {
            connectionStateManager.updateState(newState)
            notifyIpcState(
                state = newState,
                timestamp = timeStamp,
                error = null,
            )
        }
    }

    /**
     * Does nothing until the IPC coordinator exists. If the always-on coordinator is missing,
     * default VpnStateExtras fill the always-on fields; the always-on refresh lambda passes 0 as
     * the timestamp.
     */
    internal fun notifyIpcState(
        state: ConnectionState,
        timestamp: Long,
        error: String?,
    ) {
        if (!::ipcRuntimeCoordinator.isInitialized) return
        val alwaysOnState =
            if (::alwaysOnCoordinator.isInitialized) {
                alwaysOnCoordinator.currentVpnStateExtras()
            } else {
                VpnStateExtras()
            }
        ipcRuntimeCoordinator.notifyState(
            state =
                VpnState(
                    state = state,
                    sinceMs = timestamp,
                    alwaysOn = alwaysOnState.alwaysOn,
                    lockdownEnabled = alwaysOnState.lockdownEnabled,
                    startedBySystem = alwaysOnState.startedBySystem,
                    alwaysOnAllowed = alwaysOnState.alwaysOnAllowed,
                    startBlockedReason = alwaysOnState.startBlockedReason,
                ),
        )
    }

    /**
     * Перезапускает VPN: останавливает текущее подключение и подключается с переданной конфигурацией.
     */
    suspend fun restartVpn(configuration: T) {
        // Fails fast during shutdown. The stop does not swallow errors, so a failed stop aborts
        // the restart before connect runs.
        ensureServiceActive("restart VPN")
        stopCoordinator.stop(StopReason.RESTART, swallowErrors = false)
        // Checked again because onDestroy may begin while the stop is suspended; without this
        // check a new connection could start on a dying service.
        if (destroying.get()) return
        val domainFlow = ObservabilityFlow.Restart.toDomainFlow()
        connectUseCase.execute(input = configuration, flow = domainFlow)
    }

    /**
     * Errors propagate to the caller, which for the RPC path is the IPC client's stop request.
     */
    suspend fun stopVpn() {
        logger.i("BaseVpnService: stopVpn()")
        stopCoordinator.stop(
            reason = StopReason.RPC,
            swallowErrors = false,
        )
    }

    /**
     * Fire-and-forget: it returns at once, skips during shutdown or when the service job is no
     * longer active, and logs any failure instead of rethrowing it.
     */
    override fun stop() {
        logger.d("BaseVpnService stopCommand stop()")
        if (destroying.get()) return
        if (!serviceManagedScope.job.isActive) {
            logger.d("BaseVpnService stop(): service scope already cancelled")
            return
        }
        serviceScope.launch {
            try {
                stopCoordinator.stop(
                    reason = StopReason.COMMAND,
                    swallowErrors = true,
                )
            } catch (t: Throwable) {
                logger.e("BaseVpnService stop() failed: ${t.message}")
            }
        }
    }

    /**
     * Phase A runs on the main thread and closes fast resources: the unlock receiver, the server
     * sockets and the notification. Phase B runs closeAll on the shutdown scope under
     * NonCancellable. The unguarded use of ipcRuntimeCoordinator assumes onCreate completed.
     */
    override fun onDestroy() {
        destroying.set(true)
        val shutdownFacts = ShutdownFacts()
        val beginMs = System.currentTimeMillis()
        if (::alwaysOnCoordinator.isInitialized) {
            alwaysOnCoordinator.unregisterUserUnlockedReceiver()
        }
        ipcRuntimeCoordinator.closeServerSocketsFast().let { ipcClose ->
            shutdownFacts.rpcSocketClosed = ipcClose.rpcClosed
            shutdownFacts.eventsSocketClosed = ipcClose.eventsClosed
        }
        shutdownFacts.notificationStopped =
            runCatching {
                notificationManager.stopNotification()
                true
            }.also { result ->
                result.exceptionOrNull()?.let { error ->
                    logger.e("BaseVpnService notification stop failed: ${error.message}")
                }
            }.getOrDefault(false)
        // For example, a phase A of 250 ms exceeds the 200 ms limit and is logged as an error;
        // phase B still gets its own 200 ms wait afterwards.
        val elapsed = System.currentTimeMillis() - beginMs
        if (elapsed > MAX_MAIN_THREAD_SHUTDOWN_WAIT_MS) {
            logger.e("BaseVpnService onDestroy phaseA took ${elapsed}ms (>${MAX_MAIN_THREAD_SHUTDOWN_WAIT_MS}ms)")
        } else {
            logger.d("BaseVpnService onDestroy phaseA in ${elapsed}ms")
        }

        val shutdownJob =
            shutdownScope.launch {
                withContext(NonCancellable) {
                    val report = resourceRegistry.closeAll("onDestroy")
                    // The report merges the registry's close results with the phase A facts and
                    // the last RPC and events socket shutdown statuses.
                    logger.d(report.asLogMessage(shutdownFacts.asFacts(ipcRuntimeCoordinator.lastRpcShutdownStatus(), ipcRuntimeCoordinator.lastEventsShutdownStatus())))
                }
            }

        // Runs whenever the job ends, whether inside the bounded wait or later in the background,
        // so the shutdown scope is always released after cleanup.
        shutdownJob.invokeOnCompletion {
            shutdownManagedScope.close()
        }
        // Главный поток ждёт завершения shutdown лишь ограниченное время.
        runBlocking {
            // On timeout this cancels only the join and returns null; shutdownJob keeps running,
            // which the isActive check below then reports.
            withTimeoutOrNull(MAX_MAIN_THREAD_SHUTDOWN_WAIT_MS) {
                shutdownJob.join()
            }
        }
        if (shutdownJob.isActive) {
            logger.d("BaseVpnService shutdown continues in background")
        }

        // Dispatched before super so lifecycle observers see destroy before the platform teardown.
        dispatcher.onServicePreSuperOnDestroy()
        super.onDestroy()
        logger.d("BaseVpnService destroyed")
    }

    override val lifecycle: Lifecycle
        get() = dispatcher.lifecycle

    /**
     * Launches a stop with the REVOKE reason unless shutdown is under way or the service job is
     * inactive. The imported CancellationException is the type coroutine cancellation uses on the
     * JVM, so cancellation is not logged as a failure.
     */
    override fun onRevoke() {
        super.onRevoke()
        logger.d("BaseVpnService onRevoke")
        if (destroying.get()) return
        if (!serviceManagedScope.job.isActive) {
            logger.d("BaseVpnService onRevoke: service scope already cancelled")
            return
        }
        serviceScope.launch {
            try {
                stopCoordinator.stop(
                    reason = StopReason.REVOKE,
                    swallowErrors = true,
                )
            } catch (t: Throwable) {
                if (t !is CancellationException) {
                    logger.e("BaseVpnService revoke stop failed: ${t.message}")
                }
            }
        }
    }

    /**
     * Called by the controller through ServiceTunnel when a connection starts.
     */
    abstract fun startVpnConnection(configuration: T)

    /**
     * Called by the controller through ServiceTunnel and again by the protocol-stop resource
     * during onDestroy, so it can run more than once per service instance.
     */
    abstract suspend fun stopVpnConnection()
}
