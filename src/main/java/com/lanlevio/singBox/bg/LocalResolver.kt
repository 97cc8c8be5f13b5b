package com.lanlevio.singBox.bg

import com.lanlevio.libbox.LocalDNSTransport

/** Local DNS transport bound to the default network of [monitor]. */
class LocalResolver(private val monitor: DefaultNetworkMonitor) : LocalDNSTransport
