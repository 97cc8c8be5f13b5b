/*
 * Collects mutable shutdown observations and renders them, together with optional RPC and events
 * server statuses, as a list of short key=value summary strings for reporting.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.internal.ipc.server.RpcServerShutdownStatus
import com.lanlevio.basevpn.vpn.internal.ipc.server.state.EventsServerShutdownStatus

internal class ShutdownFacts(
    var rpcSocketClosed: Boolean? = null,
    var eventsSocketClosed: Boolean? = null,
    var notificationStopped: Boolean = false,
) {
    fun asFacts(
        rpcStatus: RpcServerShutdownStatus?,
        eventsStatus: EventsServerShutdownStatus?,
    ): List<String> =
        buildList {
            if (rpcStatus != null) {
                // A recorded rpcSocketClosed value overrides the server's fastCloseTriggered, and
                // deleted is the inverse of socketExists.
                add(
                    "rpc{closed=${rpcSocketClosed ?: rpcStatus.fastCloseTriggered},deleted=${!rpcStatus.socketExists},acceptActive=${rpcStatus.acceptJobActive},clients=${rpcStatus.activeClientJobs}}",
                )
            } else if (rpcSocketClosed != null) {
                // Without a server status, only a recorded close result is reported; if both are
                // null, the rpc entry is left out entirely.
                add("rpc{closed=$rpcSocketClosed}")
            }
            if (eventsStatus != null) {
                add(
                    "events{closed=${eventsSocketClosed ?: eventsStatus.fastCloseTriggered},deleted=${!eventsStatus.socketExists},acceptActive=${eventsStatus.acceptJobActive},broadcastActive=${eventsStatus.broadcastJobActive},clients=${eventsStatus.activeClientJobs}}",
                )
            } else if (eventsSocketClosed != null) {
                add("events{closed=$eventsSocketClosed}")
            }
            // This entry is always added last, so with no statuses and nothing recorded the list
            // is just notificationStopped=false.
            add("notificationStopped=$notificationStopped")
        }
}
