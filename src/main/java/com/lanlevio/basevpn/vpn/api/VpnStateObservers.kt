package com.lanlevio.basevpn.vpn.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Collectors for [VpnState] and derived [VpnUiState] flows.
 */
internal object VpnStateObservers {
    /** Cancellable subscription returned by observer helpers. */
    internal interface Subscription {
        /** Cancels the underlying collection work. */
        fun cancel()
    }

    /** Collects raw [VpnState] updates from a VPN client API. */
    internal fun interface StateObserver {
        /** Handles one state update. */
        fun onState(state: VpnState)
    }

    /** Collects derived [VpnUiState] updates from a state holder. */
    internal fun interface UiStateObserver {
        /** Handles one UI state update. */
        fun onState(state: VpnUiState)
    }

    /**
     * Observes raw state from [api] using the supplied coroutine scope.
     */
    @JvmStatic
    fun observe(
        api: VpnClientApi,
        scope: CoroutineScope,
        observer: StateObserver
    ): Subscription {
        // The job runs in the caller's scope, so cancelling that scope also ends the collection;
        // the returned subscription only cancels this one job.
        val job = scope.launch {
            // The observer runs in the collecting coroutine; a slow callback delays the next
            // state, and an exception it throws ends the job.
            api.observeState().collect { state -> observer.onState(state) }
        }
        return JobSubscription(job)
    }

    /**
     * Observes derived UI state using the supplied coroutine scope.
     */
    @JvmStatic
    fun observe(
        holder: VpnStateHolder,
        scope: CoroutineScope,
        observer: UiStateObserver
    ): Subscription {
        val job = scope.launch {
            // Each collector of holder.state gets its own collection, so two observe calls deliver
            // every update twice.
            holder.state.collect { state -> observer.onState(state) }
        }
        return JobSubscription(job)
    }

    class JobSubscription(
        private val job: Job
    ) : Subscription {
        /**
         * Cancelling is idempotent; later calls on a finished job have no effect.
         */
        override fun cancel() {
            job.cancel()
        }
    }
}
