/*
 * Outcome of a command: accepted, or rejected with a reason.
 */
package com.lanlevio.basevpn.vpn.api

sealed interface CommandResult {
    data object Accepted : CommandResult

    data class Rejected(
        val reason: RejectionReason,
    ) : CommandResult
}
