/*
 * Launches connect and disconnect commands as coroutines on a caller-supplied scope and reports
 * either the returned CommandResult or the thrown error to an optional callback, so callers never
 * wait on the holder themselves.
 */
package com.lanlevio.basevpn.vpn.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Helpers that run VPN commands on a caller-provided scope (for example, viewModelScope)
 * and report the outcome through a callback.
 */
object VpnStateHolderAsync {
    interface CommandCallback {
        fun onResult(result: CommandResult)
        fun onError(error: Throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun connect(
        holder: VpnStateHolder,
        scope: CoroutineScope,
        config: VpnConfig,
        callback: CommandCallback? = null
    ) {
        scope.launch {
            // Failures from holder.connect are caught and passed to onError rather than to the
            // scope's exception handler, and a null callback drops the outcome.
            runCatching { holder.connect(config) }
                .onSuccess { callback?.onResult(it) }
                .onFailure { callback?.onError(it) }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun connect(
        holder: VpnStateHolder,
        scope: CoroutineScope,
        rawConfig: String,
        callback: CommandCallback? = null
    ) {
        // Wraps the raw string in VpnConfig, then delegates.
        connect(holder, scope, VpnConfig(rawConfig), callback)
    }

    @JvmStatic
    @JvmOverloads
    fun disconnect(
        holder: VpnStateHolder,
        scope: CoroutineScope,
        callback: CommandCallback? = null
    ) {
        scope.launch {
            runCatching { holder.disconnect() }
                .onSuccess { callback?.onResult(it) }
                .onFailure { callback?.onError(it) }
        }
    }
}
