/*
 * Builds an AlwaysOnEntitlementApi by calling a static create(Context) method on a provider class
 * found by name at run time. The application context is passed rather than the caller's context.
 * Any failure in loading or calling is unwrapped and turned into an IllegalStateException whose
 * message depends on the type of the cause.
 */
package com.lanlevio.basevpn.vpn.api

import android.content.Context

import com.lanlevio.basevpn.vpn.api.internal.ReflectionBridge

object AlwaysOnEntitlementApiFactory {

    @JvmStatic
    fun create(context: Context): AlwaysOnEntitlementApi {
        val providerClassName = "com.lanlevio.basevpn.vpn.internal.facade.AlwaysOnEntitlementApiProvider"
        val apiFromProvider = runCatching {
            val providerClass = ReflectionBridge.loadProviderOrThrow(providerClassName, 1)
            // A returned object that is not an AlwaysOnEntitlementApi becomes null through the
            // safe cast, so it fails at the null check below rather than in the error branch.
            ReflectionBridge.invokeStatic(
                providerClass = providerClass,
                methodName = "create",
                parameterTypes = arrayOf(Context::class.java),
                args = arrayOf(context.applicationContext),
            ) as? AlwaysOnEntitlementApi
        }.getOrElse { throwable ->
            val cause = ReflectionBridge.unwrapInvocationError(throwable)
            // error() throws IllegalStateException, so every branch leaves the method here.
            when (cause) {
                is ClassNotFoundException ->
                    error("Always-on entitlement provider not found. Make sure :base:basevpn-runtime (Maven: io.github.exampledev:vpnprotocols-base) or :base:basevpn (Maven: io.github.exampledev:vpnprotocols-base-bundle) is included in app dependencies.")
                is NoSuchMethodException ->
                    error("Always-on entitlement provider method signature mismatch. This usually means mixed SDK versions between api and runtime artifacts.")
                is IllegalStateException ->
                    error("Always-on entitlement reflection contract mismatch. Update all vpnprotocols artifacts to the same version.")
                else ->
                    error("Internal Always-on entitlement provider is unavailable: ${cause.message}")
            }
        }
        return checkNotNull(apiFromProvider) { "Internal Always-on entitlement provider returned null" }
    }
}
