/*
 * Gives the current time in milliseconds, which the controller uses for state timestamps.
 */
package com.lanlevio.basevpn.vpn.domain.port

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
fun interface ClockPort {
    fun nowMs(): Long
}
