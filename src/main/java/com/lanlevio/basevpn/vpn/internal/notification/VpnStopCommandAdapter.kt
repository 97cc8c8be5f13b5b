/*
 * Exposes an internal StopVpnCommand through the public VpnStopCommand interface by forwarding
 * stop to it.
 */
package com.lanlevio.basevpn.vpn.internal.notification

import com.lanlevio.basevpn.vpn.api.VpnStopCommand
import com.lanlevio.basevpn.vpn.internal.utils.StopVpnCommand

class VpnStopCommandAdapter(
    private val delegate: StopVpnCommand,
) : VpnStopCommand {
    override fun stop() = delegate.stop()
}
