/*
 * Starts VpnClientApi connect or disconnect calls on a scope the caller supplies and returns at
 * once. The optional Callback reports the outcome, so code without coroutines, such as Java
 * through the static overloads, can use the suspend API. The callback runs on whatever thread the
 * scope's dispatcher uses.
 */
package com.lanlevio.basevpn.vpn.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Convenience helpers for calling suspend API from non-coroutine layers.
 */
object VpnClientApiAsync {
    interface Callback {
        fun onSuccess()
        fun onError(error: Throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun connect(
        api: VpnClientApi,
        scope: CoroutineScope,
        config: VpnConfig,
        operationId: String? = null,
        callback: Callback? = null,
    ) {
        scope.launch {
            try {
                api.connect(config = config, label = operationId)
            } catch (throwable: Throwable) {
                // Any Throwable goes to onError, including cancellation of the scope. The early
                // return keeps onSuccess from also firing after a failure.
                callback?.onError(throwable)
                return@launch
            }
            callback?.onSuccess()
        }
    }

    @JvmStatic
    @JvmOverloads
    fun disconnect(
        api: VpnClientApi,
        scope: CoroutineScope,
        operationId: String? = null,
        callback: Callback? = null,
    ) {
        scope.launch {
            try {
                api.disconnect(label = operationId)
            } catch (throwable: Throwable) {
                callback?.onError(throwable)
                return@launch
            }
            callback?.onSuccess()
        }
    }
}
