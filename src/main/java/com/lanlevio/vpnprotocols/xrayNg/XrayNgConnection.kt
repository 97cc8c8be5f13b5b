/*
 * Points the generic VpnServiceConnection at XRayNgService, handing the context and optional
 * ConnectionState listener to the base class unchanged.
 */
package com.lanlevio.vpnprotocols.xrayNg

import android.content.Context
import com.lanlevio.basevpn.connection.VpnServiceConnection
import com.lanlevio.basevpn.state.ConnectionState

class XrayNgConnection(
    context: Context,
    stateListener: ((ConnectionState) -> Unit)? = null,
) : VpnServiceConnection(
    context = context,
    serviceClass = XRayNgService::class.java,
    stateListener = stateListener
)
