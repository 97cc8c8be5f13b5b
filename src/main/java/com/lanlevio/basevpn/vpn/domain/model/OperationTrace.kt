/*
 * Tags an operation flow with an attempt id and an optional, untyped native trace.
 */
package com.lanlevio.basevpn.vpn.domain.model

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
data class OperationTrace(
    val flow: OperationFlow,
    val attemptId: String,
    val nativeTrace: Any? = null,
)
