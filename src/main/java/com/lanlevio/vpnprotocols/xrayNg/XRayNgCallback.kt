/*
 * Implements V2RayVPNServiceSupportsSet by forwarding every call, with its arguments and return
 * value unchanged, to a lambda given to the constructor; any lambda left out falls back to a stub
 * returning 0L or false.
 */
package com.lanlevio.vpnprotocols.xrayNg

import libv2ray.V2RayVPNServiceSupportsSet

class XRayNgCallback(
    private val onEmitStatus: (Long, String) -> Long = { _, _ -> 0L },
    private val prepare: () -> Long = { 0L },
    private val protect: (Long) -> Boolean = { false },
    private val setup: (String) -> Long = { 0L },
    private val shutdown: () -> Long = { 0L },
) : V2RayVPNServiceSupportsSet {

    override fun onEmitStatus(code: Long, message: String): Long =
        onEmitStatus.invoke(code, message)

    override fun prepare(): Long = prepare.invoke()

    // With no protect lambda supplied, every descriptor is reported as not protected (false).
    override fun protect(fd: Long): Boolean = protect.invoke(fd)

    override fun setup(config: String): Long = setup.invoke(config)

    override fun shutdown(): Long = shutdown.invoke()
}
