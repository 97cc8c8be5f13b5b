/*
 * Serializable request holding one integer api field, encoded with kotlinx.serialization.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.Serializable

@Serializable
data class HelloReq(
    val api: Int
)
