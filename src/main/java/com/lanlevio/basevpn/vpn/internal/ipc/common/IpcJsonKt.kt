/*
 * Shared Json settings: default values are written, unknown keys are ignored, and null fields are
 * omitted.
 */
@file:JvmName("IpcJsonKt")

package com.lanlevio.basevpn.vpn.internal.ipc.common

import kotlinx.serialization.json.Json

val IPC_JSON = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    explicitNulls = false
}
