/*
 * Defines the VPN session contract (a state stream, connect/disconnect commands and a state
 * snapshot) and a family of factories that obtain an implementation by reflectively calling static
 * methods on a provider class loaded by name. Every factory variant ends in createInternal or
 * createForDescriptorInternal, which both go through invokeProviderMethod. Blocking variants wrap
 * that call in runBlocking on Dispatchers.IO, suspend variants switch to Dispatchers.IO with
 * withContext, and callback variants hand it to launchAsyncCreate. Provider and reflection
 * failures are turned into IllegalStateException messages, except IllegalArgumentException, which
 * is rethrown as it is.
 */
package com.lanlevio.basevpn.vpn.api

import android.content.Context
import android.net.VpnService
import com.lanlevio.basevpn.vpn.api.internal.ReflectionBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/**
 * VpnStateHolder controls the VPN session lifecycle.
 *
 * It initiates Connect/Disconnect actions and exposes a unified stream of VpnUiState for the UI.
 * Implementations are loaded by reflection from the state holder provider.
 *
 * You should interact with this via collecting the 'state' flow or calling 'connect'/'disconnect'.
 */
interface VpnStateHolder {

    /**
     * Stream of UI state for the VPN session.
     */
    val state: StateFlow<VpnUiState>

    /**
     * Starts a VPN session using the provided [config].
     */
    suspend fun connect(config: VpnConfig): CommandResult

    /**
     * Stops the VPN session.
     */
    suspend fun disconnect(): CommandResult

    /**
     * Returns the current UI state snapshot.
     *
     * Useful for synchronous checks (e.g., choosing an action based on current state).
     */
    fun currentState(): VpnUiState

    /**
     * Used only by the callback-style factories, which report through it instead of returning or
     * throwing. For a given launch, a failure inside onReady is also routed to onError, so an
     * implementation can see onReady followed by onError for the same creation.
     */
    interface CreationCallback {
        /**
         * Invoked on a background thread once the holder is ready to use.
         */
        fun onReady(holder: VpnStateHolder)

        /**
         * Invoked on a background thread when creation fails.
         */
        fun onError(error: Throwable)
    }

    /**
     * Overloads come in three shapes per entry point: blocking (returns the holder), suspend
     * (returns the holder), and callback (returns immediately and reports later). Java callers get
     * the callback shapes as plain static methods, since the suspend ones need a Continuation.
     */
    companion object {
        /**
         * Creates a VpnStateHolder instance via reflection.
         * Blocks the calling thread until the holder is created.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            serviceClass: Class<out VpnService>? = null,
            logger: VpnLogger? = null
        ): VpnStateHolder {
            // The provider call runs on an IO thread while the calling thread waits inside
            // runBlocking; whatever invokeProviderMethod throws comes back out of create to the
            // caller.
            return runBlocking(Dispatchers.IO) {
                createInternal(context, serviceClass, logger)
            }
        }

        /**
         * Suspends instead of blocking; withContext moves the reflective call to Dispatchers.IO,
         * and the holder or the exception is delivered to the calling coroutine.
         */
        @JvmStatic
        suspend fun createAsync(
            context: Context,
            serviceClass: Class<out VpnService>? = null,
            logger: VpnLogger? = null,
        ): VpnStateHolder =
            withContext(Dispatchers.IO) {
                createInternal(context, serviceClass, logger)
            }

        /**
         * Shorter Java-friendly overloads fill in null for the service class and logger and funnel
         * into the four-argument callback form.
         */
        @JvmStatic
        fun createAsync(context: Context, callback: CreationCallback) {
            createAsync(context, serviceClass = null, logger = null, callback = callback)
        }

        @JvmStatic
        fun createAsync(
            context: Context,
            serviceClass: Class<out VpnService>?,
            callback: CreationCallback,
        ) {
            createAsync(context, serviceClass, logger = null, callback = callback)
        }

        /**
         * Returns before creation finishes; the outcome arrives only through callback, on an IO
         * thread.
         */
        @JvmStatic
        fun createAsync(
            context: Context,
            serviceClass: Class<out VpnService>?,
            logger: VpnLogger?,
            callback: CreationCallback,
        ) {
            launchAsyncCreate(callback) {
                createInternal(context, serviceClass, logger)
            }
        }

        /**
         * Creates a VpnStateHolder instance using the provided [VpnProtocolDescriptor].
         */
        @JvmStatic
        @JvmOverloads
        fun createForDescriptor(
            context: Context,
            descriptor: VpnProtocolDescriptor,
            logger: VpnLogger? = null,
        ): VpnStateHolder {
            // Same blocking pattern as create, but it reaches the provider's createForDescriptor
            // method with the descriptor passed unchanged.
            return runBlocking(Dispatchers.IO) {
                createForDescriptorInternal(context, descriptor, logger)
            }
        }

        @JvmStatic
        suspend fun createForDescriptorAsync(
            context: Context,
            descriptor: VpnProtocolDescriptor,
            logger: VpnLogger? = null,
        ): VpnStateHolder =
            withContext(Dispatchers.IO) {
                createForDescriptorInternal(context, descriptor, logger)
            }

        /**
         * Callback form of createForDescriptorAsync; the three-argument overload below only
         * supplies a null logger.
         */
        @JvmStatic
        fun createForDescriptorAsync(
            context: Context,
            descriptor: VpnProtocolDescriptor,
            logger: VpnLogger?,
            callback: CreationCallback,
        ) {
            launchAsyncCreate(callback) {
                createForDescriptorInternal(context, descriptor, logger)
            }
        }

        @JvmStatic
        fun createForDescriptorAsync(
            context: Context,
            descriptor: VpnProtocolDescriptor,
            callback: CreationCallback,
        ) {
            createForDescriptorAsync(context, descriptor, logger = null, callback = callback)
        }

        /**
         * Creates a VpnStateHolder instance using the descriptor of the provided [VpnProtocol].
         */
        @JvmStatic
        @JvmOverloads
        fun createForProtocol(
            context: Context,
            protocol: VpnProtocol,
            logger: VpnLogger? = null,
        ): VpnStateHolder {
            // Goes through the descriptor path with protocol.descriptor rather than asking the
            // provider for a protocol-specific method, so the provider only needs
            // createForDescriptor for this entry point.
            return runBlocking(Dispatchers.IO) {
                createForDescriptorInternal(context, protocol.descriptor, logger)
            }
        }

        @JvmStatic
        suspend fun createForProtocolAsync(
            context: Context,
            protocol: VpnProtocol,
            logger: VpnLogger? = null,
        ): VpnStateHolder =
            withContext(Dispatchers.IO) {
                createForDescriptorInternal(context, protocol.descriptor, logger)
            }

        /**
         * Like the blocking form, only protocol.descriptor is forwarded; the protocol object
         * itself is not passed to the provider.
         */
        @JvmStatic
        fun createForProtocolAsync(
            context: Context,
            protocol: VpnProtocol,
            logger: VpnLogger?,
            callback: CreationCallback,
        ) {
            launchAsyncCreate(callback) {
                createForDescriptorInternal(context, protocol.descriptor, logger)
            }
        }

        @JvmStatic
        fun createForProtocolAsync(
            context: Context,
            protocol: VpnProtocol,
            callback: CreationCallback,
        ) {
            createForProtocolAsync(context, protocol, logger = null, callback = callback)
        }

        /**
         * Creates a VpnStateHolder instance using provided service class and IPC names.
         */
        @JvmStatic
        @JvmOverloads
        fun createForService(
            context: Context,
            serviceClass: Class<out VpnService>,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String = VpnProtocolDescriptor.defaultCacheNamespace(serviceClass.name),
            logger: VpnLogger? = null,
        ): VpnStateHolder {
            // Blocks on the suspend variant, which builds the descriptor with fromServiceClass and
            // then switches to Dispatchers.IO again inside createForDescriptorAsync.
            return runBlocking(Dispatchers.IO) {
                createForServiceAsync(
                    context,
                    serviceClass,
                    rpcSocketName,
                    eventsSocketName,
                    cacheNamespace,
                    logger
                )
            }
        }

        /**
         * Builds the descriptor on the caller's context before the IO switch, so an exception from
         * fromServiceClass reaches the caller directly instead of being wrapped by
         * invokeProviderMethod.
         */
        @JvmStatic
        @JvmOverloads
        suspend fun createForServiceAsync(
            context: Context,
            serviceClass: Class<out VpnService>,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String = VpnProtocolDescriptor.defaultCacheNamespace(serviceClass.name),
            logger: VpnLogger? = null,
        ): VpnStateHolder =
            createForDescriptorAsync(
                context = context,
                descriptor = VpnProtocolDescriptor.fromServiceClass(
                    serviceClass,
                    rpcSocketName,
                    eventsSocketName,
                    cacheNamespace
                ),
                logger = logger
            )

        @JvmStatic
        fun createForServiceAsync(
            context: Context,
            serviceClass: Class<out VpnService>,
            rpcSocketName: String,
            eventsSocketName: String,
            callback: CreationCallback,
        ) {
            // The namespace is computed explicitly here with the same
            // defaultCacheNamespace(serviceClass.name) expression as the suspend default, because
            // this callback overload has no default parameters.
            createForServiceAsync(
                context = context,
                serviceClass = serviceClass,
                rpcSocketName = rpcSocketName,
                eventsSocketName = eventsSocketName,
                cacheNamespace = VpnProtocolDescriptor.defaultCacheNamespace(serviceClass.name),
                logger = null,
                callback = callback
            )
        }

        @JvmStatic
        fun createForServiceAsync(
            context: Context,
            serviceClass: Class<out VpnService>,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String,
            logger: VpnLogger?,
            callback: CreationCallback,
        ) {
            // The descriptor is built synchronously, before launchAsyncCreate, so a failure while
            // building it is thrown to the caller of this method and never reaches
            // callback.onError.
            val descriptor = VpnProtocolDescriptor.fromServiceClass(
                serviceClass,
                rpcSocketName,
                eventsSocketName,
                cacheNamespace
            )
            launchAsyncCreate(callback) {
                createForDescriptorInternal(context, descriptor, logger)
            }
        }

        @JvmStatic
        fun createForServiceAsync(
            context: Context,
            serviceClass: Class<out VpnService>,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String,
            callback: CreationCallback,
        ) {
            createForServiceAsync(
                context = context,
                serviceClass = serviceClass,
                rpcSocketName = rpcSocketName,
                eventsSocketName = eventsSocketName,
                cacheNamespace = cacheNamespace,
                logger = null,
                callback = callback
            )
        }

        /**
         * Creates a VpnStateHolder instance using service class name and IPC names.
         */
        @JvmStatic
        @JvmOverloads
        fun createForServiceClassName(
            context: Context,
            serviceClassName: String,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String = VpnProtocolDescriptor.defaultCacheNamespace(serviceClassName),
            logger: VpnLogger? = null,
        ): VpnStateHolder {
            // Same as createForService, but the caller names the service class as a string, so
            // nothing here resolves or loads that class.
            return runBlocking(Dispatchers.IO) {
                createForServiceClassNameAsync(
                    context,
                    serviceClassName,
                    rpcSocketName,
                    eventsSocketName,
                    cacheNamespace,
                    logger
                )
            }
        }

        /**
         * The descriptor is constructed straight from the string name, whereas
         * createForServiceAsync goes through fromServiceClass with a Class object.
         */
        @JvmStatic
        @JvmOverloads
        suspend fun createForServiceClassNameAsync(
            context: Context,
            serviceClassName: String,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String = VpnProtocolDescriptor.defaultCacheNamespace(serviceClassName),
            logger: VpnLogger? = null,
        ): VpnStateHolder =
            createForDescriptorAsync(
                context = context,
                descriptor = VpnProtocolDescriptor(
                    serviceClassName,
                    rpcSocketName,
                    eventsSocketName,
                    cacheNamespace
                ),
                logger = logger
            )

        @JvmStatic
        fun createForServiceClassNameAsync(
            context: Context,
            serviceClassName: String,
            rpcSocketName: String,
            eventsSocketName: String,
            callback: CreationCallback,
        ) {
            createForServiceClassNameAsync(
                context = context,
                serviceClassName = serviceClassName,
                rpcSocketName = rpcSocketName,
                eventsSocketName = eventsSocketName,
                cacheNamespace = VpnProtocolDescriptor.defaultCacheNamespace(serviceClassName),
                logger = null,
                callback = callback
            )
        }

        /**
         * As in the service-class callback variant, constructing the descriptor happens on the
         * calling thread before the launch, so its errors are not reported through onError.
         */
        @JvmStatic
        fun createForServiceClassNameAsync(
            context: Context,
            serviceClassName: String,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String,
            logger: VpnLogger?,
            callback: CreationCallback,
        ) {
            val descriptor = VpnProtocolDescriptor(
                serviceClassName,
                rpcSocketName,
                eventsSocketName,
                cacheNamespace
            )
            launchAsyncCreate(callback) {
                createForDescriptorInternal(context, descriptor, logger)
            }
        }

        @JvmStatic
        fun createForServiceClassNameAsync(
            context: Context,
            serviceClassName: String,
            rpcSocketName: String,
            eventsSocketName: String,
            cacheNamespace: String,
            callback: CreationCallback,
        ) {
            createForServiceClassNameAsync(
                context = context,
                serviceClassName = serviceClassName,
                rpcSocketName = rpcSocketName,
                eventsSocketName = eventsSocketName,
                cacheNamespace = cacheNamespace,
                logger = null,
                callback = callback
            )
        }

        /**
         * Shared by every callback factory; block is the blocking provider call, run inside the
         * launched coroutine.
         */
        private fun launchAsyncCreate(
            callback: CreationCallback,
            block: () -> VpnStateHolder,
        ) {
            // A new scope with no parent job or caller-held handle is created for each call, so
            // the caller cannot cancel or await the creation, and the coroutine runs until block
            // and the callback return.
            CoroutineScope(Dispatchers.IO).launch {
                // Failures from creation or from onReady are both reported through onError
                try {
                    callback.onReady(block())
                } catch (error: Throwable) {
                    callback.onError(error)
                }
            }
        }

        /**
         * Targets the provider's static create(Context, Class, VpnLogger); serviceClass and logger
         * may be null and are passed through as null arguments.
         */
        internal fun createInternal(
            context: Context,
            serviceClass: Class<out VpnService>?,
            logger: VpnLogger?
        ): VpnStateHolder {
            // The types array must match the provider method's declared parameter types exactly
            // for the reflective lookup; changing either side alone leads to the
            // signature-mismatch error below.
            return invokeProviderMethod(
                methodName = "create",
                types = arrayOf(
                    Context::class.java,
                    Class::class.java,
                    VpnLogger::class.java
                ),
                args = arrayOf<Any?>(context, serviceClass, logger)
            )
        }

        internal fun createForDescriptorInternal(
            context: Context,
            descriptor: VpnProtocolDescriptor,
            logger: VpnLogger?,
        ): VpnStateHolder {
            // Targets createForDescriptor(Context, VpnProtocolDescriptor, VpnLogger); every
            // descriptor, protocol, service and class-name factory ends here.
            return invokeProviderMethod(
                methodName = "createForDescriptor",
                types = arrayOf(
                    Context::class.java,
                    VpnProtocolDescriptor::class.java,
                    VpnLogger::class.java
                ),
                args = arrayOf<Any?>(context, descriptor, logger)
            )
        }

        private fun createForProtocolInternal(
            context: Context,
            protocol: VpnProtocol,
            logger: VpnLogger?,
        ): VpnStateHolder {
            return runCatching {
                invokeProviderMethod(
                    methodName = "createForProtocol",
                    types = arrayOf(
                        Context::class.java,
                        VpnProtocol::class.java,
                        VpnLogger::class.java
                    ),
                    args = arrayOf<Any?>(context, protocol, logger)
                )
            }.getOrNull() ?: createForDescriptorInternal(
                context = context,
                descriptor = protocol.descriptor,
                logger = logger
            )
        }

        /**
         * Loads the provider class by its fixed name, invokes the named static method, and
         * converts failures into exceptions with setup-oriented messages.
         */
        private fun invokeProviderMethod(
            methodName: String,
            types: Array<Class<*>>,
            args: Array<Any?>,
        ): VpnStateHolder {
            // A result that is not a VpnStateHolder becomes null through the as? cast, so a wrong
            // return type surfaces as the "returned null" error at the end instead of a
            // ClassCastException.
            return runCatching {
                val providerClass = ReflectionBridge.loadProviderOrThrow(
                    "com.lanlevio.basevpn.vpn.internal.stateholder.VpnStateHolderProvider",
                    1,
                )
                // The types and args arrays are handed over unchanged; their lengths and order
                // must line up with each other and with the provider method.
                ReflectionBridge.invokeStatic(
                    providerClass,
                    methodName,
                    types,
                    args
                ) as? VpnStateHolder
            }
                .onFailure { error ->
                val invocationError = ReflectionBridge.unwrapInvocationError(error)
                // The error is first passed through unwrapInvocationError, then mapped:
                // ClassNotFoundException means the runtime module is missing,
                // NoSuchMethodException means a signature mismatch between modules,
                // IllegalStateException means a contract mismatch, IllegalArgumentException is
                // rethrown unchanged, and anything else becomes an IllegalStateException carrying
                // its message. Each branch throws, so on failure the getOrNull below is never
                // reached; it only runs on success, where a null result falls through to the final
                // throw.
                when (invocationError) {
                    is ClassNotFoundException -> throw IllegalStateException(
                        "VpnStateHolder implementation not found. Make sure " +
                                ":base:basevpn-runtime (Maven: io.github.examplemaker:vpnprotocols-base) " +
                                "or :base:basevpn (Maven: io.github.examplemaker:vpnprotocols-base-bundle) " +
                                "is included in your app dependencies."
                    )

                    is NoSuchMethodException -> throw IllegalStateException(
                        "VpnStateHolder provider method signature mismatch. " +
                                "This is likely a version conflict - ensure all VPN modules have the same version."
                    )

                    is IllegalStateException -> throw IllegalStateException(
                        "VpnStateHolder reflection contract mismatch. Update all vpnprotocols artifacts to the same version."
                    )

                    is IllegalArgumentException -> throw invocationError

                    else -> throw IllegalStateException("Failed to create VpnStateHolder: ${invocationError.message}")
                }
            }
                .getOrNull()
                ?: throw IllegalStateException("VpnStateHolder provider returned null")
        }
    }
}
