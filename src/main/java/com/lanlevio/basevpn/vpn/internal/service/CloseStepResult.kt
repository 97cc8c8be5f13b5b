/*
 * Records one named shutdown step's duration and whether it succeeded or timed out.
 */
package com.lanlevio.basevpn.vpn.internal.service

internal data class CloseStepResult(
    val name: String,
    val durationMs: Long,
    val success: Boolean,
    val timedOut: Boolean,
)
