/*
 * Counts warm-up bindings atomically and reports the UI as bound while at least one binding is
 * outstanding.
 */
package com.lanlevio.basevpn.vpn.internal.service

import java.util.concurrent.atomic.AtomicInteger

internal class WarmupBindingTracker {
    private val boundClients = AtomicInteger(0)

    fun isUiBound(): Boolean = boundClients.get() > 0

    fun onWarmupBind() {
        boundClients.incrementAndGet()
    }

    fun onWarmupUnbind() {
        // The compare-and-set retry clamps at zero, so an unmatched unbind leaves the count at 0
        // instead of making it negative.
        while (true) {
            val current = boundClients.get()
            val next =
                (current - 1).let { decremented ->
                    if (decremented < 0) 0 else decremented
                }
            if (boundClients.compareAndSet(current, next)) return
        }
    }
}
