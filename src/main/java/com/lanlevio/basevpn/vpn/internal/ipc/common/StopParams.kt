/*
 * Stop request arguments, holding only an operation id that defaults to null.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.Serializable

@Serializable
data class StopParams(
    val operationId: String? = null,
)
