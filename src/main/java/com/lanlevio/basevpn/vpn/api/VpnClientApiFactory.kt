/*
 * Builds VpnClientApi instances. Every create overload ends in create(filesDir, scope,
 * rpcSocketName, eventsSocketName), which checks both socket names and then obtains the concrete
 * client from a provider class loaded by reflection. Context overloads use the application
 * context's filesDir. VpnProtocol, service-class and service-class-name overloads only turn their
 * input into a VpnProtocolDescriptor, and just its two socket names reach the provider. The
 * createAppScoped overloads make their own SupervisorJob scope and wrap it with the api in a
 * handle whose close() cancels that scope. Provider failures reach the caller as
 * IllegalStateException.
 */
package com.lanlevio.basevpn.vpn.api

import android.content.Context
import android.net.VpnService
import com.lanlevio.basevpn.vpn.api.internal.ReflectionBridge
import com.lanlevio.basevpn.vpn.api.internal.SocketNameValidator
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Factory for creating a concrete [VpnClientApi] instance.
 */
object VpnClientApiFactory {
    /**
     * Default logical socket names, used when a caller gives none; they pass through the same
     * SocketNameValidator check as custom names.
     */
    const val DEFAULT_RPC_SOCKET: String = "vpn_rpc.sock"
    const val DEFAULT_EVENTS_SOCKET: String = "vpn_events.sock"

    /**
     * Creates API bound to [protocol].
     */
    @JvmStatic
    fun create(
        context: Context,
        scope: CoroutineScope,
        protocol: VpnProtocol
    ): VpnClientApi = create(
        context = context,
        scope = scope,
        protocol = protocol.descriptor
    )

    /**
     * Creates API bound to the socket names of [protocol].
     */
    @JvmStatic
    fun create(
        context: Context,
        scope: CoroutineScope,
        protocol: VpnProtocolDescriptor
    ): VpnClientApi = create(
        context = context,
        scope = scope,
        rpcSocketName = protocol.rpcSocketName,
        eventsSocketName = protocol.eventsSocketName
    )

    /**
     * Creates API bound to protocol exposed as service [serviceClass].
     */
    @JvmStatic
    fun create(
        context: Context,
        scope: CoroutineScope,
        serviceClass: Class<out VpnService>,
        rpcSocketName: String,
        eventsSocketName: String
    ): VpnClientApi = create(
        context = context,
        scope = scope,
        protocol = VpnProtocolDescriptor.fromServiceClass(
            serviceClass = serviceClass,
            rpcSocketName = rpcSocketName,
            eventsSocketName = eventsSocketName,
        )
    )

    /**
     * Creates a new API instance.
     *
     * @param rpcSocketName logical socket name for RPC requests
     * @param eventsSocketName logical socket name for state/event stream
     */
    @JvmStatic
    @JvmOverloads
    fun create(
        context: Context,
        scope: CoroutineScope,
        rpcSocketName: String = DEFAULT_RPC_SOCKET,
        eventsSocketName: String = DEFAULT_EVENTS_SOCKET
    ): VpnClientApi = create(
        filesDir = context.applicationContext.filesDir,
        scope = scope,
        rpcSocketName = rpcSocketName,
        eventsSocketName = eventsSocketName
    )

    /**
     * Creates API bound to protocol identified by [serviceClassName].
     */
    @JvmStatic
    fun create(
        context: Context,
        scope: CoroutineScope,
        serviceClassName: String,
        rpcSocketName: String,
        eventsSocketName: String
    ): VpnClientApi = create(
        context = context,
        scope = scope,
        serviceClass = VpnLibraryConfig.loadServiceClass(serviceClassName),
        rpcSocketName = rpcSocketName,
        eventsSocketName = eventsSocketName
    )

    /**
     * Creates a new API instance backed by explicit [filesDir] for [protocol].
     */
    @JvmStatic
    fun create(
        filesDir: File,
        scope: CoroutineScope,
        protocol: VpnProtocol
    ): VpnClientApi = create(
        filesDir = filesDir,
        scope = scope,
        protocol = protocol.descriptor
    )

    /**
     * Creates a new API instance backed by explicit [filesDir] from [protocol].
     */
    @JvmStatic
    fun create(
        filesDir: File,
        scope: CoroutineScope,
        protocol: VpnProtocolDescriptor
    ): VpnClientApi = create(
        filesDir = filesDir,
        scope = scope,
        rpcSocketName = protocol.rpcSocketName,
        eventsSocketName = protocol.eventsSocketName
    )

    /**
     * Creates explicit-filesDir API for protocol exposed as [serviceClass].
     */
    @JvmStatic
    fun create(
        filesDir: File,
        scope: CoroutineScope,
        serviceClass: Class<out VpnService>,
        rpcSocketName: String,
        eventsSocketName: String
    ): VpnClientApi = create(
        filesDir = filesDir,
        scope = scope,
        protocol = VpnProtocolDescriptor.fromServiceClass(
            serviceClass = serviceClass,
            rpcSocketName = rpcSocketName,
            eventsSocketName = eventsSocketName,
        )
    )

    /**
     * Creates API for explicit protocol files directory.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
        filesDir: File,
        scope: CoroutineScope,
        rpcSocketName: String = DEFAULT_RPC_SOCKET,
        eventsSocketName: String = DEFAULT_EVENTS_SOCKET
    ): VpnClientApi {
        // Both names are checked before any reflective lookup. These calls sit outside the try
        // below, so whatever they throw reaches the caller unchanged rather than being rewrapped
        // into the messages further down.
        SocketNameValidator.requireValid(rpcSocketName, "rpcSocketName")
        SocketNameValidator.requireValid(eventsSocketName, "eventsSocketName")

        // The concrete client lives in the runtime artifact and is loaded reflectively.
        val api = try {
            // The provider is found by this fixed class name string, so renaming or moving that
            // class breaks lookup at runtime, not at compile time. Contract version 1 is passed to
            // the bridge along with it.
            val provider = ReflectionBridge.loadProviderOrThrow(
                className = "com.lanlevio.basevpn.vpn.internal.facade.VpnClientApiProvider",
                requiredContractVersion = 1
            )

            // The parameter types must match the provider's static create exactly, in this order,
            // and args follows the same order. The as? cast turns a result that is not a
            // VpnClientApi into null, which is then reported at the return below.
            ReflectionBridge.invokeStatic(
                providerClass = provider,
                methodName = "create",
                parameterTypes = arrayOf(
                    File::class.java,
                    CoroutineScope::class.java,
                    String::class.java,
                    String::class.java
                ),
                args = arrayOf(filesDir, scope, rpcSocketName, eventsSocketName)
            ) as? VpnClientApi
        } catch (throwable: Throwable) {
            // Reflective calls can wrap the real failure. The when below classifies the unwrapped
            // cause, not the wrapper.
            val cause = ReflectionBridge.unwrapInvocationError(throwable)
            // Every branch throws, so the try expression yields a value only on success. Any
            // IllegalStateException, including one raised inside the bridge itself, gets the
            // contract-mismatch message. Unrecognised causes keep only their message text.
            when (cause) {
                is ClassNotFoundException -> {
                    // Reached when the provider class name cannot be resolved on the classpath.
                    throw IllegalStateException(
                        "VpnClientApi provider not found. " +
                            "Make sure :base:basevpn-runtime (Maven: io.github.sampledev:vpnprotocols-base) or " +
                            ":base:basevpn (Maven: io.github.sampledev:vpnprotocols-base-bundle) is included in app dependencies."
                    )
                }
                is NoSuchMethodException -> {
                    // Reached when the class exists but has no static create with the four
                    // parameter types above.
                    throw IllegalStateException(
                        "VpnClientApi provider method signature mismatch. " +
                            "This usually means mixed SDK versions between api and runtime artifacts."
                    )
                }
                is IllegalStateException -> {
                    throw IllegalStateException(
                        "VpnClientApi reflection contract mismatch. Update all vpnprotocols " +
                            "artifacts to the same version."
                    )
                }
                else -> {
                    // Catch-all, which also covers errors thrown by the provider's create itself.
                    throw IllegalStateException(
                        "Internal VPN client provider is unavailable: ${cause.message}"
                    )
                }
            }
        }
        // Null here means the provider returned null or returned an object that does not implement
        // VpnClientApi.
        return api ?: throw IllegalStateException("Internal VPN client provider returned null")
    }

    /**
     * Creates explicit-filesDir API for protocol identified by [serviceClassName].
     */
    @JvmStatic
    fun create(
        filesDir: File,
        scope: CoroutineScope,
        serviceClassName: String,
        rpcSocketName: String,
        eventsSocketName: String
    ): VpnClientApi = create(
        filesDir = filesDir,
        scope = scope,
        serviceClass = VpnLibraryConfig.loadServiceClass(serviceClassName),
        rpcSocketName = rpcSocketName,
        eventsSocketName = eventsSocketName
    )

    /**
     * Creates a self-contained API handle backed by its own internal coroutine scope.
     *
     * Closing the handle via [VpnClientApiHandle.close] cancels that scope.
     */
    @JvmStatic
    @JvmOverloads
    fun createAppScoped(
        context: Context,
        protocol: VpnProtocol,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): VpnClientApiHandle = createAppScoped(
        context = context,
        protocol = protocol.descriptor,
        dispatcher = dispatcher
    )

    /**
     * Creates self-contained API handle for protocol described by [protocol].
     */
    @JvmStatic
    @JvmOverloads
    fun createAppScoped(
        context: Context,
        protocol: VpnProtocolDescriptor,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): VpnClientApiHandle {
        // SupervisorJob keeps one failed child coroutine from cancelling the scope or its
        // siblings. The dispatcher defaults to Dispatchers.IO through the parameter default. This
        // scope is owned only by the returned handle.
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        // The descriptor overload forwards its socket names to the Context path, which uses
        // applicationContext.filesDir.
        val api = create(
            context = context,
            scope = scope,
            protocol = protocol
        )
        // The handle keeps the same scope the api was built with, so closing it cancels work the
        // api launched there.
        return DefaultVpnClientApiHandle(api = api, scope = scope)
    }

    /**
     * Creates self-contained API handle for protocol exposed as [serviceClass].
     */
    @JvmStatic
    @JvmOverloads
    fun createAppScoped(
        context: Context,
        serviceClass: Class<out VpnService>,
        rpcSocketName: String,
        eventsSocketName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): VpnClientApiHandle {
        // Same pattern as the descriptor variant: a fresh supervised scope per handle, never
        // shared between handles.
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        val api = create(
            context = context,
            scope = scope,
            serviceClass = serviceClass,
            rpcSocketName = rpcSocketName,
            eventsSocketName = eventsSocketName
        )
        // Returns the handle. Only its close() cancels the scope created above.
        return DefaultVpnClientApiHandle(api = api, scope = scope)
    }

    /**
     * Creates a self-contained API handle backed by its own internal coroutine scope.
     *
     * Closing the handle via [VpnClientApiHandle.close] cancels that scope.
     */
    @JvmStatic
    @JvmOverloads
    fun createAppScoped(
        context: Context,
        rpcSocketName: String = DEFAULT_RPC_SOCKET,
        eventsSocketName: String = DEFAULT_EVENTS_SOCKET,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): VpnClientApiHandle {
        // Each call makes a new scope, so two handles from this overload are cancelled
        // independently.
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        // These positional arguments resolve to the four-parameter Context overload, with the
        // socket names already defaulted by this method's own parameters.
        val api = create(context, scope, rpcSocketName, eventsSocketName)
        return DefaultVpnClientApiHandle(api = api, scope = scope)
    }

    /**
     * Creates a self-contained API handle for protocol identified by [serviceClassName].
     */
    @JvmStatic
    @JvmOverloads
    fun createAppScoped(
        context: Context,
        serviceClassName: String,
        rpcSocketName: String,
        eventsSocketName: String,
        dispatcher: CoroutineDispatcher = Dispatchers.IO
    ): VpnClientApiHandle {
        // Fresh supervised scope, as in the other createAppScoped overloads.
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        // Resolves the class name through VpnLibraryConfig.loadServiceClass before building the
        // api. Anything that lookup throws propagates from here.
        val api = create(
            context = context,
            scope = scope,
            serviceClassName = serviceClassName,
            rpcSocketName = rpcSocketName,
            eventsSocketName = eventsSocketName
        )
        // The handle owns the scope from here on.
        return DefaultVpnClientApiHandle(api = api, scope = scope)
    }

    /**
     * Kept for older callers. It gives the same result as create(context, scope, protocol),
     * because both go through protocol.descriptor.
     */
    @JvmStatic
    @Deprecated(
        message = "Use create(...) overload with VpnProtocol.",
        replaceWith = ReplaceWith("create(context, scope, protocol)"),
    )
    fun createForProtocol(
        context: Context,
        scope: CoroutineScope,
        protocol: VpnProtocol,
    ): VpnClientApi = create(
        context = context,
        scope = scope,
        protocol = protocol.descriptor
    )

    /**
     * Same as create(filesDir, scope, protocol), kept only for compatibility.
     */
    @JvmStatic
    @Deprecated(
        message = "Use create(...) overload with VpnProtocol.",
        replaceWith = ReplaceWith("create(filesDir, scope, protocol)"),
    )
    fun createForProtocol(
        filesDir: File,
        scope: CoroutineScope,
        protocol: VpnProtocol,
    ): VpnClientApi = create(
        filesDir = filesDir,
        scope = scope,
        protocol = protocol.descriptor
    )

    /**
     * Pairs an api with the scope it was created on, so callers can release both through one
     * close().
     */
    class DefaultVpnClientApiHandle(
        override val api: VpnClientApi,
        private val scope: CoroutineScope
    ) : VpnClientApiHandle {
        // CoroutineScope.cancel throws IllegalStateException if the scope has no Job. The factory
        // always supplies a SupervisorJob, but direct construction must do the same. Calling close
        // again only cancels an already cancelled job, which has no further effect.
        override fun close() {
            scope.cancel("VpnClientApiHandle closed")
        }
    }
}
