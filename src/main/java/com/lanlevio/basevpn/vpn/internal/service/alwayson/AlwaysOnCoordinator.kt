/*
 * Coordinates app, RPC and system (always-on) VPN starts and keeps a snapshot of always-on,
 * lockdown, entitlement and start-blocking state that is pushed out through
 * notifyIpcStateSnapshot. Every change to the snapshot is made under one mutex, while
 * currentVpnStateExtras reads it through a volatile field without locking. A system start first
 * resolves the saved raw config. If the device is still locked and that config may not run before
 * unlock, a user-unlock callback is registered that clears the wait and runs the system start
 * again. All three start paths end in startVpnFromRawConfig, which wraps the raw string into T,
 * optionally saves it and calls the injected connect.
 */
package com.lanlevio.basevpn.vpn.internal.service.alwayson

import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.service.DirectBootStateProvider
import com.lanlevio.basevpn.vpn.internal.service.StopReason
import com.lanlevio.basevpn.vpn.platform.configuration.IVpnConfiguration
import com.lanlevio.basevpn.vpn.platform.logging.AttemptTrace
import com.lanlevio.basevpn.vpn.platform.logging.BaseVpnStages
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityFlow
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityRedaction
import com.lanlevio.basevpn.vpn.platform.logging.stageError
import com.lanlevio.basevpn.vpn.platform.logging.stageStart
import com.lanlevio.basevpn.vpn.platform.logging.stageSuccess
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * T is the typed config that wrapConfig produces from a raw string and that connect consumes. Side
 * effects such as IPC notification, service activation and operation preparation are injected as
 * lambdas rather than performed here.
 */
internal class AlwaysOnCoordinator<T : IVpnConfiguration>(
    private val logger: Logger,
    private val configStore: AlwaysOnConfigStorePort,
    private val entitlementStore: AlwaysOnEntitlementStorePort,
    private val systemAlwaysOnQueries: SystemAlwaysOnQueries,
    private val directBootStateProvider: DirectBootStateProvider,
    private val userUnlockReceiverRegistrar: UserUnlockReceiverRegistrar,
    private val canStartAlwaysOnBeforeUserUnlock: (String) -> Boolean,
    private val wrapConfig: (String) -> T?,
    private val connect: suspend (config: T, flow: ObservabilityFlow, attempt: AttemptTrace) -> Unit,
    private val prepareStartOperation: (String?) -> Unit,
    private val ensureIpcIsRunning: () -> Unit,
    private val notifyIpcStateSnapshot: () -> Unit,
    private val isDestroying: () -> Boolean,
    private val ensureServiceActive: (String) -> Unit
) {
    /**
     * Kotlin's Mutex is not reentrant, so code running inside withLock must not call another
     * method here that also takes it; this is why follow-up work is started only after the lock is
     * released.
     */
    private val mutex = Mutex()

    /**
     * Each update here replaces the reference with a new copy, so the lock-free read in
     * currentVpnStateExtras sees a complete value written by another thread.
     */
    @Volatile
    private var snapshot: VpnStateExtras = VpnStateExtras()

    /**
     * This runs as the callback registered while waiting for unlock. It unregisters the receiver
     * on every path, and it retries only if the snapshot is still waiting for unlock.
     */
    private suspend fun onUserUnlocked() {
        // While the service is being destroyed, only the receiver is dropped; the snapshot is left
        // as it is and no start is attempted.
        if (isDestroying()) {
            userUnlockReceiverRegistrar.unregister()
            return
        }
        val shouldRetry = mutex.withLock {
            userUnlockReceiverRegistrar.unregister()
            // The flag can already be false because onAppStart or onRpcStart reset it, or because
            // a later evaluation succeeded; in that case the unlock is ignored.
            if (!snapshot.waitingForUserUnlock) {
                false
            } else {
                snapshot = snapshot.copy(
                    waitingForUserUnlock = false,
                    startBlockedReason = null
                )
                true
            }
        }
        // Notification and the retry run outside the lock because onSystemStart takes the mutex
        // again inside resolveSystemStartRawConfigOrNull.
        if (!shouldRetry) return

        notifyIpcStateSnapshot()
        ensureIpcIsRunning()
        // The retry re-evaluates everything from scratch, so it can still end blocked, for example
        // with NO_SAVED_CONFIG if the store was cleared meanwhile.
        onSystemStart(null)
    }

    /**
     * Returns the saved raw config only when the entitlement allows always-on, a non-empty config
     * is stored and the device state permits starting. Every blocked path records a startBlockedReason
     * in the snapshot and returns null.
     */
    private suspend fun resolveSystemStartRawConfigOrNull(attempt: AttemptTrace?): String? {
        // Stage logging only happens when a trace is passed; onSystemStart always passes one.
        attempt?.also {
            logger.stageStart(BaseVpnStages.AlwaysOn.reclaim, it, "evaluate reclaim")
        }

        return mutex.withLock {
            // System settings and entitlement are queried fresh on every evaluation, inside the
            // lock, so the snapshot reflects the moment of this decision.
            val systemAlwaysOn = systemAlwaysOnQueries.queryAlwaysOn()
            val lockdown = systemAlwaysOnQueries.queryLockdownEnabled()
            val allowed = entitlementStore.getAlwaysOnAllowed()

            // startedBySystem is set only here; app and RPC starts reset it to false, so it marks a
            // snapshot produced by a system-start evaluation.
            snapshot = snapshot.copy(
                alwaysOn = systemAlwaysOn,
                lockdownEnabled = lockdown,
                startedBySystem = true,
                alwaysOnAllowed = allowed
            )

            // Entitlement is checked before the saved config. Example: allowed is false and
            // nothing is saved, so the reason recorded is ALWAYS_ON_NOT_ENTITLED, not
            // NO_SAVED_CONFIG.
            if (!snapshot.alwaysOnAllowed) {
                snapshot = snapshot.copy(
                    waitingForUserUnlock = false,
                    startBlockedReason = "ALWAYS_ON_NOT_ENTITLED"
                )
                notifyIpcStateSnapshot()
                attempt?.also {
                    logger.stageSuccess(
                        BaseVpnStages.AlwaysOn.reclaim,
                        it,
                        "reclaim blocked",
                        mapOf("reason" to "ALWAYS_ON_NOT_ENTITLED")
                    )
                }
                return@withLock null
            }

            // Both null and an empty string count as no saved config.
            val saved = configStore.readLastRawConfig()
            if (saved.isNullOrEmpty()) {
                snapshot = snapshot.copy(
                    waitingForUserUnlock = false,
                    startBlockedReason = "NO_SAVED_CONFIG"
                )
                notifyIpcStateSnapshot()
                attempt?.also {
                    logger.stageSuccess(
                        BaseVpnStages.AlwaysOn.reclaim,
                        it,
                        "reclaim blocked",
                        mapOf("reason" to "NO_SAVED_CONFIG")
                    )
                }
                return@withLock null
            }

            // Either the user has already unlocked, or the injected predicate accepts this saved
            // config for a start before unlock.
            if (directBootStateProvider.isUserUnlocked() || canStartAlwaysOnBeforeUserUnlock(saved)) {
                snapshot = snapshot.copy(
                    waitingForUserUnlock = false,
                    startBlockedReason = null
                )
                // No retry on unlock is needed once the start may proceed, so any receiver
                // registered by an earlier deferred evaluation is dropped.
                userUnlockReceiverRegistrar.unregister()
                notifyIpcStateSnapshot()
                attempt?.also {
                    logger.stageSuccess(
                        BaseVpnStages.AlwaysOn.reclaim,
                        it,
                        "reclaim config ready",
                        mapOf("config" to ObservabilityRedaction.configSummary(saved))
                    )
                }
                return@withLock saved
            } else {
                snapshot = snapshot.copy(
                    waitingForUserUnlock = true,
                    startBlockedReason = "WAITING_FOR_USER_UNLOCK"
                )
                // Retry the system start once the user unlocks the device
                userUnlockReceiverRegistrar.registerIfNeeded {
                    onUserUnlocked()
                }
                notifyIpcStateSnapshot()
                attempt?.also {
                    logger.stageSuccess(
                        BaseVpnStages.AlwaysOn.reclaim,
                        it,
                        "reclaim deferred",
                        mapOf("reason" to "WAITING_FOR_USER_UNLOCK")
                    )
                }
                return@withLock null
            }
        }
    }

    /**
     * Throws IllegalArgumentException when the raw string cannot be wrapped; onSystemStart maps
     * that exception type to SAVED_CONFIG_INVALID. Errors thrown by connect propagate unchanged.
     */
    private suspend fun startVpnFromRawConfig(
        rawConfig: String,
        saveAsLastRawConfig: Boolean,
        flow: ObservabilityFlow
    ) {
        val config: T
        val attempt = AttemptTrace.start(flow)
        logger.d("AlwaysOnCoordinator: start VPN from raw config: ${ObservabilityRedaction.configSummary(rawConfig)}")
        // The service is made active before parsing, so this happens even when the config later
        // turns out to be invalid.
        ensureServiceActive("start VPN")

        logger.stageStart(
            BaseVpnStages.Connect.protocolConfigReady,
            attempt,
            "wrap config",
            mapOf("flow" to flow.code)
        )
        // An exception from wrapConfig is logged here and then becomes null, so a thrown parse
        // error and a null result both end in the same IllegalArgumentException below.
        val payload = runCatching { wrapConfig(rawConfig) }.also { result ->
            result.exceptionOrNull()?.let { error ->
                logger.stageError(
                    BaseVpnStages.Connect.protocolConfigReady,
                    attempt,
                    "config parsing failed",
                    error
                )
            }
        }.getOrNull()
        if (payload == null) {
            val error = IllegalArgumentException("Invalid VPN configuration")
            logger.stageError(
                BaseVpnStages.Connect.protocolConfigReady,
                attempt,
                "config invalid",
                error
            )
            throw error
        }
        logger.stageSuccess(
            BaseVpnStages.Connect.protocolConfigReady,
            attempt,
            "config ready",
            mapOf("configType" to payload::class.simpleName)
        )
        config = payload
        logger.d("AlwaysOnCoordinator: save config: $saveAsLastRawConfig")
        // System starts pass false because their raw config was just read from this store; app and
        // RPC starts pass true so their config becomes the one a later system start uses.
        if (saveAsLastRawConfig) {
            // The config is saved before connect runs, so it stays stored even if connecting
            // fails.
            configStore.saveLastRawConfig(rawConfig)
        }

        logger.d("AlwaysOnCoordinator: connect VPN: $config")
        connect(
            config,
            flow,
            attempt
        )
    }

    fun currentVpnStateExtras(): VpnStateExtras = snapshot

    /**
     * Errors from the start are logged and not passed to the caller. A null coreConfig only
     * refreshes the snapshot and ensures IPC is running.
     */
    suspend fun onAppStart(coreConfig: String?, operationId: String?) {
        if (isDestroying()) return
        // Flags are reset and startedBySystem is cleared so that errors from an earlier system
        // start do not carry over into an explicit app start.
        mutex.withLock {
            val allowed = entitlementStore.getAlwaysOnAllowed()
            val alwaysOn = systemAlwaysOnQueries.queryAlwaysOn()
            val lockdown = systemAlwaysOnQueries.queryLockdownEnabled()
            snapshot = snapshot.copy(
                alwaysOn = alwaysOn,
                lockdownEnabled = lockdown,
                startedBySystem = false,
                startBlockedReason = null,
                waitingForUserUnlock = false,
                alwaysOnAllowed = allowed
            )
        }
        notifyIpcStateSnapshot()
        ensureIpcIsRunning()

        if (coreConfig == null) return

        // The operation is prepared only when there is a config to start.
        prepareStartOperation(operationId)
        try {
            startVpnFromRawConfig(
                rawConfig = coreConfig,
                saveAsLastRawConfig = true,
                flow = ObservabilityFlow.Connect
            )
        } catch (error: Throwable) {
            if (error is CancellationException) return
            logger.e("AlwaysOnCoordinator app-start failed: ${error.message}", error)
        }
    }

    /**
     * Unlike onAppStart, this has no try/catch, so an invalid config or a connect failure
     * propagates to the RPC caller, and it does not call ensureIpcIsRunning.
     */
    suspend fun onRpcStart(
        coreConfig: String,
        operationId: String?
    ) {
        logger.d("AlwaysOnCoordinator: RPC start: ${ObservabilityRedaction.configSummary(coreConfig)}")
        if (isDestroying()) return
        mutex.withLock {
            val allowed = entitlementStore.getAlwaysOnAllowed()
            val alwaysOn = systemAlwaysOnQueries.queryAlwaysOn()
            val lockdown = systemAlwaysOnQueries.queryLockdownEnabled()
            snapshot = snapshot.copy(
                alwaysOn = alwaysOn,
                lockdownEnabled = lockdown,
                startedBySystem = false,
                startBlockedReason = null,
                waitingForUserUnlock = false,
                alwaysOnAllowed = allowed
            )
        }
        logger.d("AlwaysOnCoordinator: notify IPC state snapshot")
        notifyIpcStateSnapshot()
        logger.d("AlwaysOnCoordinator: prepare start operation")
        prepareStartOperation(operationId)
        logger.d("AlwaysOnCoordinator: start VPN from raw config: ${ObservabilityRedaction.configSummary(coreConfig)}")
        startVpnFromRawConfig(
            rawConfig = coreConfig,
            saveAsLastRawConfig = true,
            flow = ObservabilityFlow.Connect
        )
    }

    suspend fun onSystemStart(operationId: String?) {
        if (isDestroying()) return
        val attempt = AttemptTrace.start(ObservabilityFlow.AlwaysOn)
        logger.stageStart(
            BaseVpnStages.AlwaysOn.systemStart,
            attempt,
            "system start",
            mapOf("operationId" to (operationId ?: "none"))
        )

        // The blocking reason has already been stored in the snapshot and notified by the
        // resolver; here the outcome is only logged.
        val rawConfig = resolveSystemStartRawConfigOrNull(attempt)
        if (rawConfig == null) {
            logger.stageSuccess(
                BaseVpnStages.AlwaysOn.systemStart,
                attempt,
                "system start blocked",
                mapOf("status" to "blocked")
            )
            return
        }

        logger.stageSuccess(
            BaseVpnStages.AlwaysOn.systemStart,
            attempt,
            "system start allowed",
            mapOf("status" to "allowed")
        )
        // The operation and IPC are set up only once the config has been allowed.
        prepareStartOperation(operationId)
        ensureIpcIsRunning()
        try {
            startVpnFromRawConfig(
                rawConfig = rawConfig,
                saveAsLastRawConfig = false,
                flow = ObservabilityFlow.AlwaysOn
            )
        } catch (error: Throwable) {
            // Cancellation is rethrown so that coroutine cancellation still propagates instead of
            // being recorded as a start failure.
            if (error is CancellationException) throw error
            logger.e("AlwaysOnCoordinator system-start failed: ${error.message}", error)
            logger.stageError(
                BaseVpnStages.AlwaysOn.systemStart,
                attempt,
                "system start failed",
                error
            )
            // Example: connect throws IllegalStateException, so START_FAILED is recorded; an
            // IllegalArgumentException from any step counts as SAVED_CONFIG_INVALID.
            // waitingForUserUnlock is left unchanged.
            mutex.withLock {
                snapshot = snapshot.copy(
                    startBlockedReason = if (error is IllegalArgumentException) {
                        "SAVED_CONFIG_INVALID"
                    } else {
                        "START_FAILED"
                    }
                )
            }
            notifyIpcStateSnapshot()
        }
    }

    /**
     * This refresh leaves startedBySystem, startBlockedReason and waitingForUserUnlock unchanged, so a
     * pending unlock wait survives it.
     */
    suspend fun refreshInitialSnapshot() {
        if (isDestroying()) return
        val attempt = AttemptTrace.start(ObservabilityFlow.AlwaysOn)
        logger.stageStart(
            BaseVpnStages.AlwaysOn.snapshotLoaded,
            attempt,
            "refresh snapshot"
        )
        mutex.withLock {
            val allowed = entitlementStore.getAlwaysOnAllowed()
            val systemAlwaysOn = systemAlwaysOnQueries.queryAlwaysOn()
            val lockdown = systemAlwaysOnQueries.queryLockdownEnabled()
            snapshot = snapshot.copy(
                alwaysOn = systemAlwaysOn,
                lockdownEnabled = lockdown,
                alwaysOnAllowed = allowed
            )
        }
        notifyIpcStateSnapshot()
        // Null alwaysOn or lockdown values are reported as false in this log entry.
        logger.stageSuccess(
            BaseVpnStages.AlwaysOn.snapshotLoaded,
            attempt,
            "snapshot ready",
            mapOf(
                "alwaysOn" to (snapshot.alwaysOn ?: false),
                "lockdown" to (snapshot.lockdownEnabled ?: false),
                "allowed" to snapshot.alwaysOnAllowed
            )
        )
    }

    /**
     * Returns a message that refuses a user stop, or null to allow it. Non-user stops, and stops
     * while already DISCONNECTED, are always allowed without querying the system.
     */
    suspend fun stopRejectionOrNull(
        reason: StopReason,
        currentState: ConnectionState
    ): String? {
        if (!reason.isUserRequest) return null
        if (currentState == ConnectionState.DISCONNECTED) return null

        var shouldNotifySnapshot = false
        val errorMessage = mutex.withLock {
            val systemAlwaysOn = systemAlwaysOnQueries.queryAlwaysOn()
            val lockdown = systemAlwaysOnQueries.queryLockdownEnabled()

            // An IPC push is sent only if the cached settings differ from the fresh ones; a cached
            // null against a fresh false also counts as a change.
            if (snapshot.alwaysOn != systemAlwaysOn || snapshot.lockdownEnabled != lockdown) {
                shouldNotifySnapshot = true
            }
            snapshot = snapshot.copy(
                alwaysOn = systemAlwaysOn,
                lockdownEnabled = lockdown
            )
            // Lockdown refuses a stop regardless of entitlement, while always-on refuses only when
            // entitled. Example: alwaysOn true, allowed false, lockdown false gives null; lockdown
            // true, alwaysOn false gives the Lockdown message.
            when {
                snapshot.lockdownEnabled == true ->
                    "VPN disconnect is blocked by Lockdown mode"

                snapshot.alwaysOn == true && snapshot.alwaysOnAllowed ->
                    "VPN disconnect is controlled by Always-on system settings"

                else -> null
            }
        }
        // The notification is sent after the lock is released, consistent with the other callers.
        if (shouldNotifySnapshot) {
            notifyIpcStateSnapshot()
        }
        return errorMessage
    }

    /**
     * Only the receiver is removed; the snapshot is left unchanged, so waitingForUserUnlock can
     * stay true with no retry pending.
     */
    fun unregisterUserUnlockedReceiver() {
        userUnlockReceiverRegistrar.unregister()
    }
}
