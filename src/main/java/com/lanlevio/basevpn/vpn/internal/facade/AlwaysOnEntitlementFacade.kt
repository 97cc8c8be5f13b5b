/*
 * Implements the always-on entitlement API on top of an entitlement store. Reads return the
 * store's flow directly. Writes run as a coroutine launched on the process scope from the
 * multi-process data store provider, under a named child coroutine. The blocking-style setter and
 * the async setter share that one launch path.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import android.content.Context
import com.lanlevio.basevpn.vpn.api.AlwaysOnEntitlementApi
import com.lanlevio.basevpn.vpn.internal.alwayson.AlwaysOnEntitlementStore
import com.lanlevio.basevpn.vpn.internal.alwayson.store.AlwaysOnMultiProcessDataStoreProvider
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

internal class AlwaysOnEntitlementFacade(
    context: Context,
) : AlwaysOnEntitlementApi {

    private val store = AlwaysOnEntitlementStore(context)
    private val storeContext = context.applicationContext

    override fun observeAlwaysOnAllowed(): Flow<Boolean> {
        return store.observeAlwaysOnAllowed()
    }

    override fun setAlwaysOnAllowed(allowed: Boolean) {
        // The returned Job is dropped, so callers of this method cannot wait for or cancel the
        // write.
        setAlwaysOnAllowedAsync(allowed)
    }

    override fun setAlwaysOnAllowedAsync(allowed: Boolean): Job {
        // The scope is looked up on every call from the application context, not cached in a
        // field.
        val scope = AlwaysOnMultiProcessDataStoreProvider.processScope(storeContext)
        val coroutineName = scope.childCoroutineName("always-on/entitlement/set")
        return scope.launch(coroutineName) {
            store.setAlwaysOnAllowed(allowed)
        }
    }
}
