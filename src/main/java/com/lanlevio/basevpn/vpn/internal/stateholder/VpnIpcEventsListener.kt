/*
 * Connects the IPC client's stream of service state events to the UI state. Each event is logged,
 * handed to VpnIpcStateProcessor, and then recorded in IpcContactTracker along with whether it
 * produced a transition. If the stream throws, the error is logged and ServiceUnavailable with
 * IpcConnectionFailed is applied through the processor. Collection then ends. start launches
 * collection in scope and returns at once.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.UnavailableReason
import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Subscribes to IPC state-change events from the OS VPN service and forwards
 * each event through [VpnIpcStateProcessor]. Also updates [IpcContactTracker]
 * on every received event to prevent false heartbeat timeouts.
 *
 * If the events flow itself fails critically, transitions to
 * [com.lanlevio.basevpn.vpn.api.VpnUiState.ServiceUnavailable] with
 * [com.lanlevio.basevpn.vpn.api.UnavailableReason.IpcConnectionFailed].
 */
internal class VpnIpcEventsListener(
    private val scope: CoroutineScope,
    private val ipcClient: VpnStateSyncClient,
    private val stateStore: VpnUiStateStore,
    private val eventProcessor: VpnIpcStateProcessor,
    private val contactTracker: IpcContactTracker,
    private val logger: VpnLogger,
    private val config: VpnStateSynchronizationConfig,
) {
    private fun now(): Long = config.timeProvider()

    fun start() {
        ipcClient
            .stateEvents(scope)
            .buffer(config.eventsBufferCapacity, BufferOverflow.DROP_OLDEST)
            .onEach { state ->
                val nowMs = now()
                logger.log(
                    VpnLogger.Level.VERBOSE,
                    config.tag,
                    "IPC event: ${state.state} (session: ${state.sessionId})",
                )
                // The processor runs first, so the tracker learns whether this event caused a
                // transition.
                val transition = eventProcessor.onIpcState(state)
                // Contact is stamped with the time read before processing and is recorded even
                // when the event caused no transition.
                contactTracker.onEvent(nowMs, transitioned = transition != null)
            }.catch { e ->
                logger.log(VpnLogger.Level.ERROR, config.tag, "Events flow critical error", e)
                // catch sees failures from the stream and from onEach. Once it runs the flow
                // completes, so no further events are collected from this start call.
                eventProcessor.applyState(
                    VpnUiState.ServiceUnavailable(
                        now(),
                        VpnUiStateRules.extractLastKnownStatus(stateStore.current()),
                        UnavailableReason.IpcConnectionFailed,
                        0,
                    ),
                    "events-error",
                )
            }.launchIn(scope)

        // This logs right after launchIn returns, before any event has been collected.
        logger.log(VpnLogger.Level.DEBUG, config.tag, "Events listener started with heartbeat monitoring")
    }
}
