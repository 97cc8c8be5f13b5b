/*
 * Base and maximum retry delays for IPC connects, 100 ms and 1000 ms.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object IpcConstants {
    val CONNECT_RETRY_BASE: Duration = 100.milliseconds
    val CONNECT_RETRY_MAX: Duration = 1000.milliseconds
}
