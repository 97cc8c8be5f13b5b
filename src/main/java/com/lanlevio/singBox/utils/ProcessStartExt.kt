/*
 * Starts SingBoxVpnService through VpnServiceWarmup.start, passing this Context and the service
 * class.
 */
package com.lanlevio.singBox.utils

import android.content.Context
import com.lanlevio.basevpn.vpn.api.VpnServiceWarmup
import com.lanlevio.singBox.service.SingBoxVpnService

fun Context.startSingBoxVpnProcess() = VpnServiceWarmup.start(this, SingBoxVpnService::class.java)
