/*
 * Exposes a fixed contract version and builds the always-on entitlement API as a facade over the
 * application context.
 */
package com.lanlevio.basevpn.vpn.internal.facade

import android.content.Context
import com.lanlevio.basevpn.vpn.api.AlwaysOnEntitlementApi

object AlwaysOnEntitlementApiProvider {

    @JvmStatic
    fun contractVersion(): Int = 1

    @JvmStatic
    fun create(context: Context): AlwaysOnEntitlementApi {
        return AlwaysOnEntitlementFacade(context.applicationContext)
    }
}
