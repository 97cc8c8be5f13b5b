/*
 * Outcome of a readiness wait, which finishReadiness logs and converts into a ReadyResult.
 */
package com.lanlevio.basevpn.vpn.internal.ipc

internal data class ReadinessResult(
    val ok: Boolean,
    val elapsedMs: Long,
    val attempts: Int,
    val lastError: Throwable?,
)
