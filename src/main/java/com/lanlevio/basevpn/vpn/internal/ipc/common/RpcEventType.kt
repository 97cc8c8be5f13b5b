/*
 * Kinds of push events; serial names are the JSON "event" strings.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class RpcEventType {
    @SerialName("state")
    STATE;
}
