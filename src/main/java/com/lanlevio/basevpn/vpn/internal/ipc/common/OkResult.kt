/*
 * Serializable reply payload carrying a single boolean success flag.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.Serializable

@Serializable
data class OkResult(val ok: Boolean)
