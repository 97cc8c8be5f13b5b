/*
 * Adapts a LibDispatchers value to LibDispatchersPort, and returns the same instance when it
 * already implements both.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import com.lanlevio.basevpn.vpn.domain.port.LibDispatchersPort
import kotlinx.coroutines.CoroutineDispatcher

internal fun LibDispatchers.asPort(): LibDispatchersPort {
    if (this is LibDispatchersPort) {
        return this
    }

    // Otherwise it wraps the value, reading the three dispatchers once here, so the wrapper keeps
    // those values.
    return object : LibDispatchersPort {
        override val main: CoroutineDispatcher = this@asPort.main
        override val io: CoroutineDispatcher = this@asPort.io
        override val default: CoroutineDispatcher = this@asPort.default
    }
}
