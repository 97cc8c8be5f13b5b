/*
 * Lists the built-in protocol integrations. Each one carries a service class name and the names of
 * its RPC socket and its events socket.
 */
package com.lanlevio.basevpn.vpn.api

/**
 * Built-in protocol integrations.
 */
enum class VpnProtocol(
    val serviceClassName: String,
    val rpcSocketName: String,
    val eventsSocketName: String,
) {
    SING_BOX(
        "com.lanlevio.singBox.service.SingBoxVpnService",
        "singbox_vpn_rpc.sock",
        "singbox_vpn_events.sock",
    );

    /**
     * Builds a new descriptor on every read.
     */
    val descriptor: VpnProtocolDescriptor
        get() = VpnProtocolDescriptor(serviceClassName, rpcSocketName, eventsSocketName)
}
