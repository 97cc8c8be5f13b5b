/*
 * Fields that logRetry logs for one retry; error is rendered through toSanitizedCause.
 */
package com.lanlevio.basevpn.vpn.internal.ipc

internal data class ReadinessRetryLog(
    val reason: String,
    val attempt: Int,
    val backoffMs: Long,
    val error: Throwable,
)
