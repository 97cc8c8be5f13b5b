/*
 * Holds the current UI state in a StateFlow for observers and changes it only under one lock, so
 * each read, transform and write happens as a unit. update adds an acceptance predicate on top of
 * mutate. Every applied change is returned as a Transition, and only Connected or Disconnected
 * states are written to the cache.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import com.lanlevio.basevpn.vpn.api.VpnUiState
import com.lanlevio.basevpn.vpn.internal.cache.VpnStateCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class VpnUiStateStore(
    initialState: VpnUiState,
    private val cache: VpnStateCache,
) {

    private val lock = Any()
    private val stateFlow = MutableStateFlow(initialState)

    val state: StateFlow<VpnUiState> = stateFlow.asStateFlow()

    /**
     * Reads without the lock, so the value may already be replaced by a concurrent mutate.
     */
    fun current(): VpnUiState = stateFlow.value

    fun update(
        newState: VpnUiState,
        shouldAccept: (VpnUiState, VpnUiState) -> Boolean,
    ): Transition? {
        return mutate { current ->
            if (current == newState) return@mutate null
            newState.takeIf { shouldAccept(current, it) }
        }
    }

    fun mutate(transform: (VpnUiState) -> VpnUiState?): Transition? {
        synchronized(lock) {
            val previous = stateFlow.value
            // A null or unchanged result means no emission, no cache write and a null return.
            val next = transform(previous)?.takeIf { it != previous } ?: return null
            stateFlow.value = next
            // The cache write happens inside the lock, so saves follow the same order as emitted
            // states.
            cacheIfStable(next)
            return Transition(
                previous = previous,
                current = next,
            )
        }
    }

    data class Transition(
        val previous: VpnUiState,
        val current: VpnUiState,
    )

    private fun cacheIfStable(state: VpnUiState) {
        when (state) {
            is VpnUiState.Connected,
            is VpnUiState.Disconnected,
                -> cache.save(state)

            else -> Unit
        }
    }
}
