/*
 * Passes the receiver context and the service class to VpnServiceWarmup.start.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import android.content.Context
import android.net.VpnService

import com.lanlevio.basevpn.vpn.api.VpnServiceWarmup

public fun Context.startVpnProcess(clazz: Class<out VpnService>) {
    VpnServiceWarmup.start(this, clazz)
}
