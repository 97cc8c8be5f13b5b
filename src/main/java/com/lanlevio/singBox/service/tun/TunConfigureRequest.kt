/*
 * Carries configureTun's inputs; sdkInt is passed in rather than read from Build and selects the
 * route API.
 */
package com.lanlevio.singBox.service.tun

import com.lanlevio.basevpn.vpn.internal.applications.VpnApplicationEntry

internal data class TunConfigureRequest(
  val sessionName: String,
  val options: TunOptionsSnapshot,
  val applicationEntries: Collection<VpnApplicationEntry>,
  val sdkInt: Int,
)
