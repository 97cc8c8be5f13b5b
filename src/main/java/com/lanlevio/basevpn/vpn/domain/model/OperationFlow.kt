/*
 * Kinds of operation. Each has a code that log lines show before the attempt id.
 */
package com.lanlevio.basevpn.vpn.domain.model

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
enum class OperationFlow(val code: String) {
    CONNECT("connect"),
    DISCONNECT("disconnect"),
    REVOKE("revoke"),
    RESTART("restart"),
    ALWAYS_ON("always_on"),
    IPC("ipc"),
}
