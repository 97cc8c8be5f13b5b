/*
 * Wraps an RpcError as an IOException whose message shows its code and text; retryable defaults to
 * false.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.client

import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcError
import java.io.IOException

class RpcCallException(
    val error: RpcError,
    val retryable: Boolean = false,
    cause: Throwable? = null
) : IOException("RPC error ${error.code}: ${error.message}", cause)
