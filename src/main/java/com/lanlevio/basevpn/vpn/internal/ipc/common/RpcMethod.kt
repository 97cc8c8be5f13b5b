/*
 * RPC methods a request can name; each serial name is the lowercase string used in the JSON
 * "method" field.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Поддерживаемые RPC методы.
 */
@Serializable
enum class RpcMethod {
    @SerialName("start")
    START,

    @SerialName("stop")
    STOP,

    @SerialName("state")
    STATE;
}
