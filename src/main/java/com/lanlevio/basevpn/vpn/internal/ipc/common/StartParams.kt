/*
 * Start request arguments: a required config string and an operation id that defaults to null.
 */
package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.Serializable

@Serializable
data class StartParams(
    val config: String,
    val operationId: String? = null,
)
