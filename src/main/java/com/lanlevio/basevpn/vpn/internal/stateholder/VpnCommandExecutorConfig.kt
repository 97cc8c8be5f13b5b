package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * Configuration for VpnCommandExecutor.
 *
 * @property tag Base tag for logging
 * @property connectIpcTimeoutMs Timeout for IPC readiness before connect (ms)
 * @property disconnectIpcTimeoutMs Timeout for IPC readiness before disconnect (ms)
 */
internal data class VpnCommandExecutorConfig(
    val tag: String,
    val connectIpcTimeoutMs: Long,
    val disconnectIpcTimeoutMs: Long
)
