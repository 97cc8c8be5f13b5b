/*
 * Serializable reply holding one Boolean ok field, the counterpart of HelloReq.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.Serializable

@Serializable
data class HelloResp(
    val ok: Boolean
)
