/*
 * Serializes VPN stop requests: after readiness and service-active checks, it asks the always-on
 * coordinator under a mutex whether stopping is allowed in the current connection state, then runs
 * the disconnect use case with a flow picked from the stop reason. Failures are rethrown or logged
 * depending on swallowErrors, and cancellation always propagates.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.domain.usecase.DisconnectUseCase
import com.lanlevio.basevpn.vpn.internal.logger.Logger
import com.lanlevio.basevpn.vpn.internal.service.alwayson.AlwaysOnCoordinator
import com.lanlevio.basevpn.vpn.internal.state.ConnectionStateManager
import com.lanlevio.basevpn.vpn.platform.configuration.IVpnConfiguration
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityFlow
import com.lanlevio.basevpn.vpn.platform.logging.toDomainFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ServiceStopCoordinator<T : IVpnConfiguration>(
    private val logger: Logger,
    private val connectionStateManager: ConnectionStateManager,
    private val disconnectUseCase: DisconnectUseCase<T>,
    private val ensureAlwaysOnCoordinator: () -> AlwaysOnCoordinator<T>,
    private val ensureServiceActive: (String) -> Unit,
    private val isDestroying: () -> Boolean,
    private val isControllerReady: () -> Boolean,
) {
    private val stopMutex = Mutex()

    suspend fun stop(reason: StopReason, swallowErrors: Boolean) {
        if (!isControllerReady()) return

        ensureServiceActive("stop VPN (${reason.label})")
        stopMutex.withLock {
            // This is rechecked under the lock, so a caller queued behind another stop exits if
            // teardown began in the meantime; withLock is inline, so this return leaves stop and
            // still releases the mutex.
            if (isDestroying()) return
            try {
                val rejection =
                    ensureAlwaysOnCoordinator().stopRejectionOrNull(
                        reason = reason,
                        currentState = connectionStateManager.state.value,
                    )
                // A non-null rejection becomes an IllegalStateException, which the handler below
                // treats like any disconnect failure.
                check(rejection == null) {
                    rejection ?: "VPN disconnect is not allowed in the current state"
                }

                // REVOKE and RESTART get their own flows, and every other reason is reported as a
                // plain disconnect.
                val observabilityFlow =
                    when (reason) {
                        StopReason.REVOKE -> ObservabilityFlow.Revoke
                        StopReason.RESTART -> ObservabilityFlow.Restart
                        else -> ObservabilityFlow.Disconnect
                    }
                disconnectUseCase.execute(observabilityFlow.toDomainFlow())
            } catch (e: CancellationException) {
                // This is caught ahead of the generic handler so that cancellation is never
                // swallowed, even when swallowErrors is true.
                throw e
            } catch (cause: Exception) {
                if (!swallowErrors) throw cause
                logger.e("BaseVpnService stop(${reason.label}) failed: $cause")
            }
        }
    }
}
