package com.lanlevio.basevpn.vpn.internal.ipc.server.state

/**
 * Local model for shutdown status used by the internal Events IPC server.
 */
data class EventsServerShutdownStatus(
    val fastCloseTriggered: Boolean,
    val acceptJobActive: Boolean,
    val broadcastJobActive: Boolean,
    val activeClientJobs: Int,
    val socketExists: Boolean
)
