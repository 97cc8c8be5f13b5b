package com.lanlevio.basevpn.vpn.platform.state

import kotlinx.serialization.Serializable

/** Connection state shared by the service, the IPC protocol and the app (old name `basevpn.state.ConnectionState`). */
@Serializable
enum class ConnectionState {
    /**
     * Serialized by constant name, so renaming a constant breaks peers still sending the old name.
     */
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED,
}
