/*
 * Callable action that, when invoked, removes the delegate's observer from the service's
 * lifecycle.
 */
package com.lanlevio.basevpn.notification

import com.lanlevio.basevpn.lifecycle.VpnLifecycleService

internal class RemoveObserverAction(
    private val service: VpnLifecycleService,
    private val delegate: VpnNotificationDelegate
): () -> Unit {
    override fun invoke() {
        service.lifecycle.removeObserver(delegate.observer)
    }
}
