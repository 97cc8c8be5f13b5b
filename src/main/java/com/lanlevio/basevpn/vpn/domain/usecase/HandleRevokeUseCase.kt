/*
 * Forwards a revoke notification to the controller's onRevoke, with no trace or observability
 * reporting.
 */
package com.lanlevio.basevpn.vpn.domain.usecase

import com.lanlevio.basevpn.vpn.domain.VpnController
import com.lanlevio.basevpn.vpn.domain.internal.LibraryInternal

@LibraryInternal
class HandleRevokeUseCase<T : Any>(
    private val controller: VpnController<T>,
) {
    fun execute() {
        controller.onRevoke()
    }
}
