package com.lanlevio.basevpn.vpn.internal.service

/** Why the VPN is stopped; user requests may be refused under always-on / lockdown. */
enum class StopReason(val label: String, val isUserRequest: Boolean) {
    RESTART("restart", false),
    /**
     * RPC and COMMAND count as user requests; RESTART and REVOKE never do.
     */
    RPC("rpc", true),
    COMMAND("command", true),
    REVOKE("revoke", false),
}
