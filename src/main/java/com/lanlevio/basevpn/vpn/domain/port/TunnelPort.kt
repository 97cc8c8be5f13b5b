/*
 * Starts the tunnel with a configuration of type T, and stops it.
 */
package com.lanlevio.basevpn.vpn.domain.port

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
interface TunnelPort<T> {
    suspend fun start(configuration: T)
    suspend fun stop()
}
