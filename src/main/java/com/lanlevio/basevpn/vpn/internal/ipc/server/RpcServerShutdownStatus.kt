package com.lanlevio.basevpn.vpn.internal.ipc.server

/**
 * Snapshot of the RPC server's shutdown convergence flags.
 */
data class RpcServerShutdownStatus(
    val fastCloseTriggered: Boolean,
    val acceptJobActive: Boolean,
    val activeClientJobs: Int,
    val socketExists: Boolean,
)
