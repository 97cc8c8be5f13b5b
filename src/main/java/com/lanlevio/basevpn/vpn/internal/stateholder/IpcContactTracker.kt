package com.lanlevio.basevpn.vpn.internal.stateholder

import java.util.concurrent.atomic.AtomicLong

/**
 * Last time the VPN service was heard from: by any contact (event or RPC) and by events alone.
 */
internal class IpcContactTracker(initialContactMs: Long) {
    private val lastContactMs = AtomicLong(initialContactMs)
    /**
     * Zero until the first event, while the contact time starts at initialContactMs.
     */
    private val lastEventMs = AtomicLong(0L)

    fun lastContactTimeMs(): Long = lastContactMs.get()

    fun lastEventTimeMs(): Long = lastEventMs.get()

    fun onEvent(nowMs: Long, transitioned: Boolean) {
        lastEventMs.set(nowMs)
        lastContactMs.set(nowMs)
    }

    fun onRpcContact(nowMs: Long) {
        // RPC contact leaves the event time unchanged.
        lastContactMs.set(nowMs)
    }
}
