/*
 * Groups always-on, lockdown, system-start and unlock-wait flags with an optional block reason;
 * defaults leave mode flags null.
 */
package com.lanlevio.basevpn.vpn.internal.service.alwayson

internal data class VpnStateExtras(
    val alwaysOn: Boolean? = null,
    val lockdownEnabled: Boolean? = null,
    val startedBySystem: Boolean = false,
    val alwaysOnAllowed: Boolean = false,
    val startBlockedReason: String? = null,
    val waitingForUserUnlock: Boolean = false,
)
