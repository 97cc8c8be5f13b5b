/*
 * Wraps a ManagedScope so it can be used directly as a CoroutineScope, exposing its job, name and
 * scope and delegating close to it.
 */
package com.lanlevio.basevpn.vpn.platform.coroutines

import androidx.annotation.RestrictTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ProcessScope(private val managed: ManagedScope) : AutoCloseable, CoroutineScope by managed.scope {
    public val job: Job
        get() = managed.job
    public val name: String
        get() = managed.name
    public val scope: CoroutineScope
        get() = managed.scope

    override fun close() {
        managed.close()
    }
}
