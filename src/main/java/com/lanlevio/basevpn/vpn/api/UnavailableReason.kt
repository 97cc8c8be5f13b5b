package com.lanlevio.basevpn.vpn.api

/**
 * Why the VPN service cannot be reached.
 */
enum class UnavailableReason {
    /**
     * Both values describe IPC failures, like the IPC entries of RejectionReason.
     */
    Timeout,
    IpcConnectionFailed,
}
