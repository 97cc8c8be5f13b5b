/*
 * Serializable error payload pairing a numeric code with message text.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.Serializable

@Serializable
data class RpcError(
    val code: Int,
    val message: String,
)
