package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * IPC client surface required by VpnCommandExecutor.
 *
 * Provides only command start/stop calls.
 */
internal interface VpnCommandIpcClient {
    /**
     * Both calls return Unit, so success is reported by returning and failure by throwing.
     */
    suspend fun start(raw: String, tag: String? = null)
    suspend fun stop(tag: String? = null)
}
