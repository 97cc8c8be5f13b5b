/*
 * Supplies the main, io and default dispatchers. The controller runs its tunnel calls on io.
 */
package com.lanlevio.basevpn.vpn.domain.port

import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal
import kotlinx.coroutines.CoroutineDispatcher

@LibraryInternal
interface LibDispatchersPort {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
}
