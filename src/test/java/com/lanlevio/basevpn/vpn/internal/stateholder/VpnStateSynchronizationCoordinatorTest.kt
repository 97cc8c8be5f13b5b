/*
 * Drives VpnStateSynchronizationCoordinator with a fake client. Its one-shot state query always
 * throws, and its event stream sends one CONNECTED state and then stays open without sending
 * anything. The coordinator writes into a VpnUiStateStore. The test waits on that store's state
 * flow, first for Connected and then for ServiceUnavailable, which only the heartbeat and grace
 * timeouts can produce.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.LastKnownStatus
import com.lanlevio.basevpn.vpn.api.UnavailableReason
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnUiState
import com.lanlevio.basevpn.vpn.internal.cache.NoOpVpnStateCache
import com.lanlevio.basevpn.vpn.internal.ipc.common.VpnState
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A service that reported Connected and then went silent becomes ServiceUnavailable. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VpnStateSynchronizationCoordinatorTest {

    @Test
    fun silentServiceAfterConnectedBecomesUnavailable() = runBlocking {
        val now = System.currentTimeMillis()
        val goneService = object : VpnStateSyncClient {
            // Every polling sync fails, so the single event is the only state that reaches the
            // store.
            override suspend fun state(): VpnState = throw IOException("no socket")
            override fun stateEvents(scope: CoroutineScope): Flow<VpnState> = flow {
                emit(VpnState(ConnectionState.CONNECTED, sinceMs = now, sessionId = "s1", version = 2))
                // The stream stays open but silent, so the stream never ends and only the missing
                // heartbeat can reveal that the service is gone.
                awaitCancellation()
            }
        }
        // The store starts in Checking, so reaching Connected proves the coordinator applied the
        // event.
        val store = VpnUiStateStore(VpnUiState.Checking(now, null), NoOpVpnStateCache)
        // SupervisorJob stops one failing child from cancelling its siblings. The scope is
        // cancelled at the end so the coordinator's loops stop.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The timings are shortened to fractions of a second: the heartbeat is checked every 50 ms
        // and times out at 300 ms, and the unavailable grace period is 500 ms. The 5 s waits below
        // leave wide room for these.
        VpnStateSynchronizationCoordinator(
            scope, goneService, store, { true }, AtomicBoolean(false), VpnLogger.NONE,
            VpnStateSynchronizationConfig(
                tag = "test", timeProvider = System::currentTimeMillis,
                eventsHeartbeatCheckIntervalMs = 50, eventsHeartbeatTimeoutMs = 300,
                heartbeatStateChangeGracePeriodMs = 100, eventsBufferCapacity = 16,
                serviceUnavailableGracePeriodMs = 500, stateSyncSkipIfEventsRecentMs = 100,
                stateSyncInitialDelayMs = 0, stateSyncIntervalMs = 100, postCommandVerifyDelayMs = 0,
            ),
        ).start()

        withTimeout(5_000) { store.state.first { it is VpnUiState.Connected } }
        val unavailable = withTimeout(5_000) {
            store.state.filter { it is VpnUiState.ServiceUnavailable }.first()
        } as VpnUiState.ServiceUnavailable
        // The silence must be reported as a Timeout. The last known status must carry the earlier
        // Connected state into the unavailable one.
        assertEquals(UnavailableReason.Timeout, unavailable.reason)
        assertEquals(LastKnownStatus.WAS_CONNECTED, unavailable.lastKnownStatus)
        scope.cancel()
    }
}
