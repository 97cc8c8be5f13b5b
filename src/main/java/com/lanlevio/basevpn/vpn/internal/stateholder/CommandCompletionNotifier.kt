package com.lanlevio.basevpn.vpn.internal.stateholder

/**
 * Told when a command was accepted by the VPN service.
 */
internal fun interface CommandCompletionNotifier {
    fun onCommandCompleted()
}
