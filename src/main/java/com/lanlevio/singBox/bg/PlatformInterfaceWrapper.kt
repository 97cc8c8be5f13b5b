package com.lanlevio.singBox.bg

import com.lanlevio.libbox.PlatformInterface

/** The libbox platform interface with the defaults the service relies on. */
interface PlatformInterfaceWrapper : PlatformInterface {
    /**
     * Empty default, so implementers need not override it.
     */
    override fun clearDNSCache() {}
}
