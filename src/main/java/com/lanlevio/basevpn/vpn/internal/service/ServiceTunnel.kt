/*
 * Adapts three injected callbacks to the tunnel port: start runs the allowed-application warm-up
 * and then the connection start, and stop simply delegates.
 */
package com.lanlevio.basevpn.vpn.internal.service

import com.lanlevio.basevpn.vpn.domain.port.TunnelPort
import com.lanlevio.basevpn.vpn.platform.configuration.IVpnConfiguration

/**
 * Tunnel adapter that exposes the service's connection callbacks as a [TunnelPort].
 */
internal class ServiceTunnel<T : IVpnConfiguration>(
    private val warmUpAllowedApplications: suspend () -> Unit,
    private val startVpnConnection: (T) -> Unit,
    private val stopVpnConnection: suspend () -> Unit,
) : TunnelPort<T> {
    override suspend fun start(configuration: T) {
        // Warm-up is awaited first, so the connection starts only after warm-up finishes, and it
        // does not start if warm-up throws.
        warmUpAllowedApplications()
        startVpnConnection(configuration)
    }

    override suspend fun stop() {
        stopVpnConnection()
    }
}
