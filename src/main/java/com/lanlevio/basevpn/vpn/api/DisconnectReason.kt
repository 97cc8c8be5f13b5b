package com.lanlevio.basevpn.vpn.api

/**
 * Why the VPN is disconnected, as shown to the UI.
 */
enum class DisconnectReason {
    /**
     * This is a separate type from the domain DisconnectReason that VpnController passes around.
     */
    Initial,
    UserRequested,
    ConnectionFailed,
    ConnectionLost,
    Revoked,
    SystemShutdown,
}
