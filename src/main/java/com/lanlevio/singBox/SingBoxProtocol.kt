/*
 * Descriptor for the sing-box integration, with the same values as VpnProtocol.SING_BOX.
 */
package com.lanlevio.singBox

import com.lanlevio.basevpn.vpn.api.VpnProtocolDescriptor

object SingBoxProtocol {
    val descriptor: VpnProtocolDescriptor = VpnProtocolDescriptor(
        "com.lanlevio.singBox.service.SingBoxVpnService",
        "singbox_vpn_rpc.sock",
        "singbox_vpn_events.sock",
    )
}
