/*
 * Converts an RpcErrorType into an RpcCallException through toRpcError, forwarding the retryable
 * flag and cause unchanged; retryable defaults to false.
 */
@file:JvmName("RpcCallExceptionKt")

package com.lanlevio.basevpn.vpn.internal.ipc.client

import com.lanlevio.basevpn.vpn.internal.ipc.common.RpcErrorType
import com.lanlevio.basevpn.vpn.internal.ipc.common.toRpcError

fun RpcErrorType.toException(retryable: Boolean = false, cause: Throwable? = null): RpcCallException {
    return RpcCallException(toRpcError(), retryable = retryable, cause = cause)
}
