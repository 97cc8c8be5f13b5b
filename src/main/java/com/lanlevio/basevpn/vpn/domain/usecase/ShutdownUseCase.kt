/*
 * Offers two shutdown paths: execute calls onDestroy without suspending, while executeAndJoin
 * suspends on shutdownAndJoin.
 */
package com.lanlevio.basevpn.vpn.domain.usecase

import com.lanlevio.basevpn.vpn.domain.VpnController
import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
class ShutdownUseCase<T : Any>(
    private val controller: VpnController<T>,
) {
    fun execute() {
        controller.onDestroy()
    }

    suspend fun executeAndJoin() {
        controller.shutdownAndJoin()
    }
}
