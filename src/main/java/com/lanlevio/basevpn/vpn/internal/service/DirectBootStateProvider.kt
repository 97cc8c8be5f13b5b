/*
 * A single-method check of whether the current user is unlocked.
 */
package com.lanlevio.basevpn.vpn.internal.service

fun interface DirectBootStateProvider {
    fun isUserUnlocked(): Boolean
}
