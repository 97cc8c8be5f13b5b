/*
 * Debounce delay before an unbind, set to 5,000 ms.
 */
package com.lanlevio.basevpn.vpn.internal.lifecycle

/**
 * Defaults of [VpnWarmBindingController].
 */
internal object WarmBindingDefaults {
    const val UNBIND_DEBOUNCE_MS: Long = 5_000L
}
