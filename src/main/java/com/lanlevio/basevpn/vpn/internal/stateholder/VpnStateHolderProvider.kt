/*
 * Builds a state holder from one of three starting points: a VPN service class (given, or detected
 * from the manifest), a built-in protocol, or a protocol descriptor. Each path settles on a
 * service class, RPC and events socket names and an optional cache namespace. It then creates the
 * MMKV-backed cache and passes everything, with the application context, to the factory. The class
 * path looks up wiring by matching the class name against the known protocols, and falls back to
 * default socket names and no namespace. The descriptor path instead checks that its class is
 * declared as a service. Resolution failures surface as IllegalArgumentException, and unreadable
 * package info as IllegalStateException.
 */
package com.lanlevio.basevpn.vpn.internal.stateholder

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.VpnService

import com.lanlevio.basevpn.vpn.api.VpnLogger
import com.lanlevio.basevpn.vpn.api.VpnProtocol
import com.lanlevio.basevpn.vpn.api.VpnProtocolDescriptor
import com.lanlevio.basevpn.vpn.api.VpnStateHolder
import com.lanlevio.basevpn.vpn.internal.cache.MMKVVpnStateCache
import com.lanlevio.basevpn.vpn.internal.utils.getPackageInfoCompat

/**
 * Factory entry points for creating a configured [VpnStateHolder].
 *
 * This provider resolves service class metadata, transport wiring, and cache dependencies.
 */
object VpnStateHolderProvider {
    private const val TAG = "VpnStateHolderProvider"
    /**
     * Used only when the service class matches no known protocol.
     */
    private const val DEFAULT_RPC_SOCKET = "vpn_rpc.sock"
    private const val DEFAULT_EVENTS_SOCKET = "vpn_events.sock"

    /**
     * Per-service settings; protocol is null for a custom service, which then gets the default
     * socket names and a null cacheNamespace.
     */
    internal data class VpnStateHolderWiring(
        val protocol: VpnProtocol?,
        val rpcSocketName: String,
        val eventsSocketName: String,
        val cacheNamespace: String?
    )

    @JvmStatic
    fun contractVersion(): Int = 1

    @JvmStatic
    @JvmOverloads
    fun create(
        context: Context,
        serviceClass: Class<out VpnService>? = null,
        logger: VpnLogger? = null
    ): VpnStateHolder {
        // Only the application context is passed on, so nothing built here keeps the caller's own
        // context.
        val appContext = context.applicationContext
        val log = logger ?: VpnLogger.NONE
        // With no explicit class, the manifest must declare exactly one VpnService subclass, or
        // this throws.
        val actualServiceClass = serviceClass ?: detectVpnServiceClass(appContext)
        log.log(
            VpnLogger.Level.DEBUG,
            TAG,
            "Creating VpnStateHolder for service: ${actualServiceClass.simpleName}"
        )
        val wiring = resolveWiringForService(actualServiceClass)
        log.log(
            VpnLogger.Level.DEBUG,
            TAG,
            "Protocol: ${wiring.protocol?.name ?: "CUSTOM"}, RPC: ${wiring.rpcSocketName}, Events: ${wiring.eventsSocketName}"
        )
        // The cache is created first so the factory receives a ready instance; for a custom
        // service the namespace is null.
        val cache = MMKVVpnStateCache.createBlocking(
            context = appContext,
            cacheNamespace = wiring.cacheNamespace
        )
        return VpnStateHolderFactory.create(
            context = appContext,
            serviceClass = actualServiceClass,
            filesDir = appContext.filesDir,
            rpcSocketName = wiring.rpcSocketName,
            eventsSocketName = wiring.eventsSocketName,
            logger = log,
            cache = cache
        )
    }

    /**
     * Goes through the protocol's descriptor, so it follows the same path as createForDescriptor,
     * including the manifest check.
     */
    @JvmStatic
    @JvmOverloads
    fun createForProtocol(
        context: Context,
        protocol: VpnProtocol,
        logger: VpnLogger? = null
    ): VpnStateHolder = createForDescriptor(context, protocol.descriptor, logger)

    @JvmStatic
    @JvmOverloads
    fun createForDescriptor(
        context: Context,
        descriptor: VpnProtocolDescriptor,
        logger: VpnLogger? = null
    ): VpnStateHolder {
        val appContext = context.applicationContext
        val log = logger ?: VpnLogger.NONE
        log.log(
            VpnLogger.Level.DEBUG,
            TAG,
            "Creating VpnStateHolder for descriptor: ${descriptor.serviceClassName}"
        )
        // A missing class, such as when the protocol module is not on the classpath, is rethrown
        // as IllegalArgumentException with the original as cause.
        val serviceClass = try {
            @Suppress("UNCHECKED_CAST")
            Class.forName(descriptor.serviceClassName) as Class<out VpnService>
        } catch (e: ClassNotFoundException) {
            throw IllegalArgumentException(
                "Service class not found: ${descriptor.serviceClassName}. " +
                    "Make sure the protocol module is included in your app dependencies.",
                e
            )
        }
        // Fails before any cache is opened if the class exists but no <service> entry names it.
        verifyServiceInManifest(appContext, serviceClass)
        val cache = MMKVVpnStateCache.createBlocking(
            context = appContext,
            cacheNamespace = descriptor.cacheNamespace
        )
        return VpnStateHolderFactory.create(
            context = appContext,
            serviceClass = serviceClass,
            filesDir = appContext.filesDir,
            rpcSocketName = descriptor.rpcSocketName,
            eventsSocketName = descriptor.eventsSocketName,
            logger = log,
            cache = cache
        )
    }

    /**
     * Keeps the declared services whose class loads and extends VpnService. Example: a manifest
     * with one VpnService subclass and one ordinary Service yields one candidate, which is loaded;
     * two VpnService subclasses throw and ask for an explicit class.
     */
    private fun detectVpnServiceClass(context: Context): Class<out VpnService> {
        val packageManager = context.packageManager
        val packageInfo = try {
            packageManager.getPackageInfoCompat(
                context.packageName,
                PackageManager.GET_SERVICES or PackageManager.GET_META_DATA
            )
        } catch (e: PackageManager.NameNotFoundException) {
            throw IllegalStateException(
                "Failed to read package info for ${context.packageName}",
                e
            )
        }

        // A package that declares no services gives a null array, which is treated as empty and
        // leads to the zero-candidates error.
        val services = packageInfo.services ?: emptyArray()
        val vpnCandidates = services.filter { service -> service.isVpnService(context.classLoader) }

        return when (vpnCandidates.size) {
            1 -> loadServiceClass(vpnCandidates.first().name, context.classLoader)
            0 -> throw IllegalArgumentException(
                "No VPN service found in AndroidManifest.xml. " +
                    "Make sure your VPN service extends android.net.VpnService and is declared in manifest."
            )
            else -> throw IllegalArgumentException(
                "Multiple VPN services found: ${vpnCandidates.map { it.name }}. " +
                    "Please specify serviceClass explicitly or use createForProtocol()."
            )
        }
    }

    /**
     * Passing false loads the class without initialising it, so checking unrelated services runs
     * none of their static code. A class that cannot be found is skipped instead of failing
     * detection.
     */
    private fun ServiceInfo.isVpnService(classLoader: ClassLoader): Boolean {
        return try {
            val clazz = Class.forName(name, false, classLoader)
            VpnService::class.java.isAssignableFrom(clazz)
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Unlike the type check, this initialises the chosen class, and it turns lookup failures into
     * IllegalArgumentException.
     */
    private fun loadServiceClass(servicePath: String, classLoader: ClassLoader): Class<out VpnService> {
        return try {
            Class.forName(servicePath, true, classLoader) as Class<out VpnService>
        } catch (e: ClassNotFoundException) {
            throw IllegalArgumentException("VPN service class not found: $servicePath", e)
        } catch (e: ClassCastException) {
            throw IllegalArgumentException("Service $servicePath does not extend VpnService", e)
        }
    }

    /**
     * Only the fully qualified name is compared against each service declared by this package.
     */
    private fun verifyServiceInManifest(context: Context, serviceClass: Class<out VpnService>) {
        val packageInfo = try {
            context.packageManager.getPackageInfoCompat(
                context.packageName,
                PackageManager.GET_SERVICES
            )
        } catch (e: PackageManager.NameNotFoundException) {
            throw IllegalStateException("Failed to read package info for ${context.packageName}", e)
        }

        val services = packageInfo.services ?: emptyArray()
        val found = services.any { service -> service.name == serviceClass.name }
        if (!found) {
            throw IllegalArgumentException(
                "Service ${serviceClass.simpleName} not found in AndroidManifest.xml. " +
                    "Make sure it's declared with <service> tag."
            )
        }
    }

    /**
     * Exact name match only, so a subclass of a known protocol's service counts as custom and
     * returns null.
     */
    private fun detectProtocol(serviceClass: Class<out VpnService>): VpnProtocol? {
        val className = serviceClass.name
        return VpnProtocol.entries.firstOrNull { protocol ->
            protocol.serviceClassName == className
        }
    }

    /**
     * Example: a class whose name equals a protocol's serviceClassName takes that protocol's
     * socket names and descriptor namespace; any other class gets vpn_rpc.sock, vpn_events.sock
     * and a null namespace.
     */
    internal fun resolveWiringForService(serviceClass: Class<out VpnService>): VpnStateHolderWiring {
        val protocol = detectProtocol(serviceClass)
        return VpnStateHolderWiring(
            protocol = protocol,
            rpcSocketName = protocol?.rpcSocketName ?: DEFAULT_RPC_SOCKET,
            eventsSocketName = protocol?.eventsSocketName ?: DEFAULT_EVENTS_SOCKET,
            cacheNamespace = protocol?.descriptor?.cacheNamespace
        )
    }
}
