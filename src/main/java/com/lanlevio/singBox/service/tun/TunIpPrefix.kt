/*
 * Pairs an address string with its prefix length, CIDR-style.
 */
package com.lanlevio.singBox.service.tun

data class TunIpPrefix(
    val address: String,
    val prefixLength: Int
)
