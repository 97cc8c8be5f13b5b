/*
 * Declares the client-side VPN interface and the Application extensions that start the VPN
 * runtime. Each convenience overload builds a VpnLibraryConfig in its own way and passes it to the
 * config overload. That overload loads an initializer class by name and calls its static
 * initWithConfig(Application, VpnLibraryConfig) through reflection. Failures are unwrapped and
 * rethrown, so nothing is returned and a successful call simply completes.
 */
package com.lanlevio.basevpn.vpn.api

import android.app.Application
import android.net.VpnService
import com.lanlevio.basevpn.vpn.api.internal.ReflectionBridge
import kotlinx.coroutines.flow.Flow

/**
 * Facade for UI and non-service layers.
 *
 * It forwards commands and exposes state.
 */
interface VpnClientApi {
    /**
     * Optional [label]; defaults to null.
     */
    suspend fun connect(config: VpnConfig, label: String? = null)

    /**
     * Optional [label] as in [connect].
     */
    suspend fun disconnect(label: String? = null)

    fun observeState(): Flow<VpnState>
}

/**
 * Initializes VPN library runtime through reflection to a base runtime implementation.
 */
fun Application.initializeVpnLibrary(
    config: VpnLibraryConfig,
) {
    // The class lookup and the call both run inside runCatching, so their failures arrive together
    // as one Result; the value returned by the initializer is not used.
    val result = runCatching {
        val bridgeClass = ReflectionBridge.loadProviderOrThrow(
            LIBRARY_INITIALIZER_CLASS,
            1,
        )
        ReflectionBridge.invokeStatic(
            providerClass = bridgeClass,
            methodName = INIT_WITH_CONFIG_METHOD,
            parameterTypes = arrayOf(Application::class.java, VpnLibraryConfig::class.java),
            args = arrayOf(this, config),
        )
    }
    val error = result.exceptionOrNull() ?: return
    val cause = ReflectionBridge.unwrapInvocationError(error)
    // A missing class, a missing method and contract errors each get their own
    // IllegalStateException message. An IllegalArgumentException is rethrown as is, and any other
    // cause is reported with its message.
    when (cause) {
        is ClassNotFoundException -> throw IllegalStateException(
            "VpnLibrary initializer not found. Make sure :base:basevpn-runtime " +
                "(Maven: io.github.example:vpnprotocols-base) or :base:basevpn " +
                "(Maven: io.github.example:vpnprotocols-base-bundle) is included in app dependencies.",
        )
        is NoSuchMethodException -> throw IllegalStateException(
            "VpnLibrary initializer method signature mismatch. This usually means mixed SDK versions " +
                "between api and runtime artifacts.",
        )
        is IllegalStateException -> throw IllegalStateException(
            "VpnLibrary reflection contract mismatch. Update all vpnprotocols artifacts to the same version.",
        )
        is IllegalArgumentException -> throw cause
        else -> throw IllegalStateException(
            "Failed to initialize VPN library: ${cause.message}",
        )
    }
}

@JvmOverloads
fun Application.initializeVpnLibrary(
    descriptor: VpnProtocolDescriptor,
    onMainProcess: () -> Unit = {},
    appLogger: VpnLogger? = null,
    notificationFactory: VpnNotificationFactory? = null,
    appsFilter: VpnApplicationsFilter? = null,
) {
    initializeVpnLibrary(
        config = VpnLibraryConfig.fromDescriptor(
            descriptor,
            onMainProcess,
            appLogger,
            notificationFactory,
            appsFilter,
        ),
    )
}

@JvmOverloads
fun Application.initializeVpnLibrary(
    vpnServiceClass: Class<out VpnService>,
    onMainProcess: () -> Unit = {},
    appLogger: VpnLogger? = null,
    notificationFactory: VpnNotificationFactory? = null,
    appsFilter: VpnApplicationsFilter? = null,
) {
    // Here the service class goes straight into the VpnLibraryConfig constructor.
    initializeVpnLibrary(
        config = VpnLibraryConfig(
            vpnServiceClass,
            onMainProcess,
            appLogger,
            notificationFactory,
            appsFilter,
        ),
    )
}

@JvmOverloads
fun Application.initializeVpnLibrary(
    serviceClassName: String,
    onMainProcess: () -> Unit = {},
    appLogger: VpnLogger? = null,
    notificationFactory: VpnNotificationFactory? = null,
    appsFilter: VpnApplicationsFilter? = null,
) {
    // The service is given as a class name string and handed to
    // VpnLibraryConfig.fromServiceClassName.
    initializeVpnLibrary(
        config = VpnLibraryConfig.fromServiceClassName(
            serviceClassName,
            onMainProcess,
            appLogger,
            notificationFactory,
            appsFilter,
        ),
    )
}

/**
 * These names must match the runtime's initializer class and its method exactly, since the lookup
 * is by name only.
 */
private const val LIBRARY_INITIALIZER_CLASS = "com.lanlevio.basevpn.vpn.internal.facade.VpnLibraryInitializer"
private const val INIT_WITH_CONFIG_METHOD = "initWithConfig"
