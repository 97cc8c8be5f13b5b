/*
 * Holds three coroutine dispatchers and serves them through both LibDispatchers and
 * LibDispatchersPort, so asPort returns it unwrapped.
 */
package com.lanlevio.basevpn.vpn.internal.utils

import com.lanlevio.basevpn.vpn.domain.port.LibDispatchersPort
import kotlinx.coroutines.CoroutineDispatcher

public class LibDispatchersImpl(
    override val main: CoroutineDispatcher,
    override val io: CoroutineDispatcher,
    override val default: CoroutineDispatcher,
) : LibDispatchers, LibDispatchersPort {
    /**
     * Uses one dispatcher for main, io and default.
     */
    public constructor(dispatcher: CoroutineDispatcher) : this(dispatcher, dispatcher, dispatcher)
}
