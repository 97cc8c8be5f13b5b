/*
 * Keeps the latest VpnStateSnapshot and merges each incoming update into it under one lock.
 * Callers first record intent: onStartOperation stores an operation key and onDisconnectWithReason
 * stores a reason. onStateUpdate uses and clears them when the state enters CONNECTED or
 * DISCONNECTED, and each real state change gets a new version and sinceMs. An update that changes
 * nothing returns null, so callers can skip re-broadcasting it.
 */
package com.lanlevio.basevpn.vpn.domain.state

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.ConnectionState
import com.lanlevio.basevpn.vpn.domain.model.DisconnectReason
import com.lanlevio.basevpn.vpn.domain.model.VpnStateSnapshot

import java.util.UUID



/**
 * Deterministic metadata state machine for VPN snapshot mapping.
 */
@LibraryInternal
class VpnStateMetadataMachine(
    initialState: ConnectionState,
    private val timeProvider: () -> Long,
) {
    private companion object {
        const val SHORT_UUID_LENGTH = 8
        const val DEFAULT_OPERATION_KEY = "default"
    }

    /**
     * Guards snapshot and both pending fields; every read or write of them, including
     * buildSessionId's caller, happens inside synchronized(lock).
     */
    private val lock = Any()

    /**
     * Starts at version 0 with no session or reason; sinceMs is taken from timeProvider at
     * construction.
     */
    private var snapshot: VpnStateSnapshot = VpnStateSnapshot(
        state = initialState,
        sinceMs = timeProvider.invoke(),
        sessionId = null,
        version = 0L,
        disconnectReason = null,
    )

    /**
     * Attached to the next change into DISCONNECTED. Any change into CONNECTED also clears it, so
     * a reason set before connecting is discarded.
     */
    private var pendingDisconnectReason: DisconnectReason? = null
    /**
     * Read only on entering CONNECTED to prefix the session id; if it was never set,
     * DEFAULT_OPERATION_KEY is used.
     */
    private var pendingOperationKey: String? = null

    private fun buildSessionId(operationKey: String): String {
        // Short part of a random UUID as the session suffix
        val shortUuid = UUID.randomUUID().toString().take(SHORT_UUID_LENGTH)
        // For key "default" the id is "default-" plus the first 8 characters of a random UUID,
        // which is its first hex group.
        return "$operationKey-$shortUuid"
    }

    fun current(): VpnStateSnapshot = synchronized(lock) { snapshot }

    fun onStartOperation(operationKey: String?) = synchronized(lock) {
        pendingOperationKey = operationKey ?: DEFAULT_OPERATION_KEY
    }

    fun onDisconnectWithReason(reason: DisconnectReason) = synchronized(lock) {
        pendingDisconnectReason = reason
    }

    fun onStateUpdate(update: VpnStateSnapshot): VpnStateSnapshot? = synchronized(lock) {
        val previous = snapshot
        val isStateChanging = previous.state != update.state

        // Only a state change moves sinceMs. For example, CONNECTING at 1000 followed by
        // CONNECTING with new flags keeps 1000, and a change whose update has sinceMs 0 takes
        // timeProvider's value.
        val nextSinceMs = when {
            isStateChanging -> {
                // Accept a positive pre-stamped sinceMs; otherwise fall back to timeProvider.
                update.sinceMs.takeIf { it > 0L } ?: timeProvider.invoke()
            }
            else -> previous.sinceMs
        }

        // Counts state changes only; flag-only updates keep the same version.
        val nextVersion = if (isStateChanging) previous.version + 1L else previous.version
        // Session ids are created on entering CONNECTED and dropped on entering CONNECTING or
        // DISCONNECTED. They are carried over on any other state.
        val nextSessionId = when {
            !isStateChanging -> previous.sessionId
            update.state == ConnectionState.CONNECTED -> buildSessionId(
                pendingOperationKey ?: DEFAULT_OPERATION_KEY
            )
            update.state == ConnectionState.CONNECTING -> null
            update.state == ConnectionState.DISCONNECTED -> null
            else -> previous.sessionId
        }
        // The reason is set only on the change into DISCONNECTED, kept while the state stays the
        // same, and cleared on a change to any other state.
        val reason = when {
            isStateChanging && update.state == ConnectionState.DISCONNECTED -> pendingDisconnectReason
            !isStateChanging -> previous.disconnectReason
            else -> null
        }

        // Clearing here means the next connect or disconnect starts without a leftover key or
        // reason.
        if (isStateChanging &&
            (update.state == ConnectionState.CONNECTED || update.state == ConnectionState.DISCONNECTED)
        ) {
            pendingOperationKey = null
            pendingDisconnectReason = null
        }

        // copy keeps any snapshot fields not listed here. The flag fields come straight from
        // update even when the state is unchanged, so a flag-only change still yields a new
        // snapshot.
        val candidate = previous.copy(
            state = update.state,
            sinceMs = nextSinceMs,
            sessionId = nextSessionId,
            version = nextVersion,
            disconnectReason = reason,
            alwaysOn = update.alwaysOn,
            lockdownEnabled = update.lockdownEnabled,
            startedBySystem = update.startedBySystem,
            alwaysOnAllowed = update.alwaysOnAllowed,
            startBlockedReason = update.startBlockedReason,
        )

        // Return null when the snapshot is unchanged.
        if (candidate == previous) return@synchronized null

        snapshot = candidate
        snapshot
    }
}
