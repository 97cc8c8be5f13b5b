package com.lanlevio.basevpn.vpn.api

import android.net.VpnService

/**
 * Configuration for the VPN library.
 *
 * Provide [vpnServiceClass] directly or use [fromDescriptor] / [fromServiceClassName]
 * to resolve it from your [VpnProtocolDescriptor].
 */
data class VpnLibraryConfig(
    /** Concrete [android.net.VpnService] implementation class. */
    val vpnServiceClass: Class<out VpnService>? = null,

    /** Action run in the main process. */
    val onMainProcess: () -> Unit = { },

    /** Logger for library diagnostics. */
    val vpnLogger: VpnLogger? = null,

    /** Factory for the foreground-service notification. */
    val notificationFactory: VpnNotificationFactory? = null,

    /** Filter controlling which installed apps are offered for per-app VPN routing. */
    val applicationsFilter: VpnApplicationsFilter? = null,
) {
    // Both factories always produce a non-null vpnServiceClass. Only the primary constructor can
    // leave it null.
    companion object {
        /**
         * Resolve an Android VpnService implementation from a [VpnProtocolDescriptor].
         */
        @JvmStatic
        @JvmOverloads
        fun fromDescriptor(
            descriptor: VpnProtocolDescriptor,
            onMainProcess: () -> Unit = { },
            vpnLogger: VpnLogger? = null,
            notificationFactory: VpnNotificationFactory? = null,
            applicationsFilter: VpnApplicationsFilter? = null,
        ): VpnLibraryConfig {
            // This throws IllegalArgumentException when the descriptor names a class that is
            // missing or not a VpnService, so a bad descriptor fails when the config is built, not
            // when the service starts.
            val serviceClass = loadServiceClass(descriptor.serviceClassName)

            return VpnLibraryConfig(
                vpnServiceClass = serviceClass,
                onMainProcess = onMainProcess,
                vpnLogger = vpnLogger,
                notificationFactory = notificationFactory,
                applicationsFilter = applicationsFilter,
            )
        }

        /**
         * Resolve an Android VpnService implementation class from a fully qualified class name.
         */
        @JvmStatic
        @JvmOverloads
        fun fromServiceClassName(
            serviceClassName: String,
            onMainProcess: () -> Unit = { },
            vpnLogger: VpnLogger? = null,
            notificationFactory: VpnNotificationFactory? = null,
            applicationsFilter: VpnApplicationsFilter? = null,
        ): VpnLibraryConfig {
            // This fails the same way as fromDescriptor. The name must be fully qualified and
            // visible to this class's loader.
            val serviceClass = loadServiceClass(serviceClassName)

            return VpnLibraryConfig(
                vpnServiceClass = serviceClass,
                onMainProcess = onMainProcess,
                vpnLogger = vpnLogger,
                notificationFactory = notificationFactory,
                applicationsFilter = applicationsFilter,
            )
        }

        /** Loads the named class and checks that it extends [VpnService]. */
        internal fun loadServiceClass(serviceClassName: String): Class<out VpnService> {
            // Any failure from Class.forName, such as a missing class or a failed static
            // initializer, becomes null here, so callers see the single "not found" message below
            // and not the original exception.
            val cls = runCatching { Class.forName(serviceClassName) }.getOrNull()

            @Suppress("UNCHECKED_CAST")
            val typed = cls as? Class<out VpnService>

            // A class that loads but is not a VpnService subclass is also null after the as? cast,
            // because the unchecked cast to Class is not checked against the type argument. That
            // case also ends up here with IllegalArgumentException.
            requireNotNull(typed) { "VPN service class not found: $serviceClassName" }
            // This is the real subclass check, since the cast above cannot verify the type
            // argument. It throws IllegalArgumentException when the loaded class does not extend
            // VpnService.
            require(VpnService::class.java.isAssignableFrom(typed)) {
                "Service $serviceClassName does not extend VpnService"
            }
            return typed
        }
    }
}
