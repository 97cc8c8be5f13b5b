package com.lanlevio.basevpn.vpn.api

import android.net.VpnService
import com.lanlevio.basevpn.vpn.api.internal.SocketNameValidator
import java.util.Locale

/**
 * Descriptor that fully describes a VPN protocol integration.
 *
 * @param serviceClassName fully qualified VPN service class name used for warmup starts
 * @param rpcSocketName socket name used for RPC
 * @param eventsSocketName socket name used for events
 * @param cacheNamespace cache namespace; defaults to a sanitized form of the service class name
 */
data class VpnProtocolDescriptor(
    val serviceClassName: String,
    val rpcSocketName: String,
    val eventsSocketName: String,
    val cacheNamespace: String = defaultCacheNamespace(serviceClassName)
) {
    /**
     * Runs after the default cacheNamespace is computed, so a bad argument fails here with
     * IllegalArgumentException instead of producing a half-valid descriptor.
     */
    init {
        require(serviceClassName.isNotBlank()) { "serviceClassName must not be blank" }
        SocketNameValidator.requireValid(rpcSocketName, "rpcSocketName")
        SocketNameValidator.requireValid(eventsSocketName, "eventsSocketName")
        // A class name made only of non-alphanumerics still yields a non-blank namespace such as
        // "___", so this only rejects an explicit blank value.
        require(cacheNamespace.isNotBlank()) { "cacheNamespace must not be blank" }
    }

    companion object {
        /** Lowercases the name and replaces every character other than a-z and 0-9 with '_'. */
        @JvmStatic
        fun defaultCacheNamespace(serviceClassName: String): String {
            // Locale.US keeps lowercasing stable on devices with locale-specific case rules.
            // Example: "com.Foo$Bar" becomes "com_foo_bar". Distinct names can collide, e.g. "a.b"
            // and "a_b".
            return serviceClassName.lowercase(Locale.US).map { ch ->
                if (ch in 'a'..'z' || ch in '0'..'9') ch else '_'
            }.joinToString(separator = "")
        }

        @JvmStatic
        fun fromServiceClass(
            serviceClass: Class<out VpnService>,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String = defaultCacheNamespace(serviceClass.name)
        ): VpnProtocolDescriptor {
            // Delegates so the same init checks run as for the primary constructor.
            return VpnProtocolDescriptor(
                serviceClass.name,
                rpcSocketName,
                eventsSocketName,
                cacheNamespace
            )
        }
    }
}
