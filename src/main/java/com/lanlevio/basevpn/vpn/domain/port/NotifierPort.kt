/*
 * Receives the controller's events: start and stop requests, every published state, failures
 * wrapped as VpnFailure, and cleanup after a stop that is not a restart.
 */
package com.lanlevio.basevpn.vpn.domain.port

import com.lanlevio.basevpn.vpn.domain.error.VpnFailure
import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import com.lanlevio.basevpn.vpn.domain.model.ControllerState

@LibraryInternal
interface NotifierPort {
    fun onStartRequested()
    fun onStopRequested()
    fun onCleanup()
    fun onStateChanged(state: ControllerState)
    fun onError(error: VpnFailure)
}
