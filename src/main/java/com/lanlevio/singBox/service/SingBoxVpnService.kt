/*
 * Runs sing-box through libbox as an Android VPN service. It also serves as the platform interface
 * that libbox calls back for the TUN device, network interfaces, package/UID lookups, certificates
 * and logging. startVpnConnection sets up libbox once and closes any earlier runtime. It then
 * builds a network monitor and local DNS transport in a per-runtime child scope, creates a
 * BoxService with this object as its platform, and publishes a SingBoxRuntime in runtimeRef before
 * starting it. Callbacks such as openTun, localDNSTransport, writeLog and the default-interface
 * monitor reach the live runtime only through runtimeRef, so they do nothing or fail when it is
 * empty. configRef keeps the last started configuration for reloads, and stopVpnConnection hands
 * both references to stopRuntimeNonCancellable.
 */
package com.lanlevio.singBox.service

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.annotation.Keep
import com.lanlevio.basevpn.vpn.platform.coroutines.childCoroutineName
import com.lanlevio.basevpn.vpn.platform.coroutines.childScope
import com.lanlevio.basevpn.vpn.platform.logging.BaseVpnStages
import com.lanlevio.basevpn.vpn.platform.logging.LogRateLimiter
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityLevel
import com.lanlevio.basevpn.vpn.platform.logging.ObservabilityRedaction
import com.lanlevio.basevpn.vpn.platform.logging.SingBoxStages
import com.lanlevio.basevpn.vpn.platform.logging.currentAttemptTrace
import com.lanlevio.basevpn.vpn.platform.logging.milestone
import com.lanlevio.basevpn.vpn.platform.logging.stageError
import com.lanlevio.basevpn.vpn.platform.logging.stageStart
import com.lanlevio.basevpn.vpn.platform.logging.stageSuccess
import com.lanlevio.basevpn.vpn.internal.service.BaseVpnService
import com.lanlevio.libbox.BoxService
import com.lanlevio.libbox.CommandServer
import com.lanlevio.libbox.CommandServerHandler
import com.lanlevio.libbox.InterfaceUpdateListener
import com.lanlevio.libbox.Libbox
import com.lanlevio.libbox.LocalDNSTransport
import com.lanlevio.libbox.NetworkInterfaceIterator
import com.lanlevio.libbox.Notification
import com.lanlevio.libbox.SetupOptions
import com.lanlevio.libbox.StringIterator
import com.lanlevio.libbox.SystemProxyStatus
import com.lanlevio.libbox.TunOptions
import com.lanlevio.libbox.WIFIState
import com.lanlevio.singBox.SingBoxConfiguration
import com.lanlevio.singBox.bg.DefaultNetworkListener
import com.lanlevio.singBox.bg.DefaultNetworkMonitor
import com.lanlevio.singBox.bg.LocalResolver
import com.lanlevio.singBox.bg.PlatformInterfaceWrapper
import com.lanlevio.singBox.service.tun.AndroidTunBuilderFacade
import com.lanlevio.singBox.service.tun.TunConfigureRequest
import com.lanlevio.singBox.service.tun.configureTun
import com.lanlevio.singBox.service.tun.toSnapshot
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.security.KeyStore
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import com.lanlevio.libbox.NetworkInterface as LibboxNetworkInterface

/**
 * Acts at once as the VPN service, the libbox platform interface and the command-server handler,
 * so one instance owns both the runtime lifecycle and every callback libbox makes.
 */
@Keep
class SingBoxVpnService :
    BaseVpnService<SingBoxConfiguration>(),
    PlatformInterfaceWrapper,
    CommandServerHandler {

    /**
     * Result of createAndStartNetworkRuntime, destructured in startVpnConnection. Both fields are
     * null when no ConnectivityManager was obtained, and dnsTransport is non-null only when
     * monitor is.
     */
    data class NetworkRuntime(
        val monitor: DefaultNetworkMonitor?,
        val dnsTransport: LocalDNSTransport?,
    )

    /**
     * Current runtime, swapped atomically so that a new start can take and close the previous one.
     * Platform callbacks read it without locking and treat null as "no active runtime".
     */
    private val runtimeRef = AtomicReference<SingBoxRuntime?>(null)
    /**
     * Last configuration passed to startVpnConnection. It is cleared when native creation or start
     * fails, which makes a later serviceReload a no-op.
     */
    private val configRef = AtomicReference<SingBoxConfiguration?>(null)
    /**
     * Gives each runtime a distinct number for its scope name and log fields; the first start gets
     * 1.
     */
    private val runtimeIdSeq = AtomicInteger(0)
    /**
     * Guards one-time libbox setup with double-checked locking in initializeLibboxOnce.
     */
    private val libboxInitialized = AtomicBoolean(false)
    /**
     * Assigned in onCreate. serviceReload and postServiceClose launch on it, so they must not run
     * before onCreate.
     */
    private lateinit var opsScope: CoroutineScope

    /**
     * Throttles the sampled stdout milestones in writeLog. When it declines, the message falls
     * through to the plain debug log instead.
     */
    private val stdoutLimiter = LogRateLimiter(2_000L)

    /**
     * Filled in onCreate. It stays null if the system service is missing, and readWIFIState then
     * returns null.
     */
    private var wifiManager: WifiManager? = null
    /**
     * Filled in onCreate. When null, there is no network monitor or DNS transport,
     * findConnectionOwner returns -1 and getInterfaces returns an empty iterator.
     */
    private var connectivityManager: ConnectivityManager? = null

    override fun socketRpcFileName(): String = "singbox_vpn_rpc.sock"

    override fun socketEventsFileName(): String = "singbox_vpn_events.sock"

    // Builds the interface flag bits reported to libbox
    private fun computeInterfaceFlags(ni: NetworkInterface, cap: NetworkCapabilities): Int {
        // Flags are OR-ed bit by bit. A network with the internet capability on a multicast,
        // non-loopback, non-point-to-point interface gives 1 | 64 | 4096 = 4161. A failing
        // NetworkInterface query counts as "flag not set" rather than aborting.
        var flags = 0
        if (cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags = flags or IFF_UP or IFF_RUNNING
        }
        if (runCatching { ni.isLoopback }.getOrDefault(false)) {
            flags = flags or IFF_LOOPBACK
        }
        if (runCatching { ni.isPointToPoint }.getOrDefault(false)) {
            flags = flags or IFF_POINTOPOINT
        }
        if (runCatching { ni.supportsMulticast() }.getOrDefault(false)) {
            flags = flags or IFF_MULTICAST
        }
        return flags
    }

    /**
     * Builds the monitor on the given runtime scope so that its listener dies with that runtime.
     * The DNS resolver is layered on top of the monitor.
     */
    private fun createAndStartNetworkRuntime(scope: CoroutineScope): NetworkRuntime {
        val monitor = connectivityManager?.let { cm ->
            DefaultNetworkMonitor(cm, DefaultNetworkListener(cm, scope))
        }
        val local = monitor?.let { LocalResolver(it) }

        // Blocks the calling thread until the monitor has started. A start failure is only logged
        // and the monitor is still returned, so the runtime proceeds without it.
        runBlocking {
            runCatching { monitor?.start() }
                .onFailure { logger.e("DefaultNetworkMonitor start failed: $it") }
        }

        return NetworkRuntime(monitor = monitor, dnsTransport = local)
    }

    // The command server is not enabled
    private fun createCommandServerIfEnabled(): CommandServerHandle? = null

    /**
     * serviceScope comes from the base class and is ready only after super.onCreate, so opsScope
     * must be built afterwards.
     */
    override fun onCreate() {
        super.onCreate()
        opsScope = serviceScope.childScope("protocol/singbox/ops", libDispatchers.io).scope
        initPlatformDependencies()
    }

    private fun initPlatformDependencies() {
        wifiManager =
            applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager
        connectivityManager =
            applicationContext.getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
    }

    /**
     * The fast unlocked check skips the monitor once set up. The flag is set only after every
     * setup call succeeds, so if one throws, the next start retries the whole setup.
     */
    private fun initializeLibboxOnce() {
        if (libboxInitialized.get()) return

        synchronized(libboxInitialized) {
            if (libboxInitialized.get()) return

            val baseDir = filesDir
            baseDir.mkdirs()
            val externalDir = getExternalFilesDir(null)
            externalDir?.mkdirs()

            cacheDir.mkdirs()
            // The stderr capture file is deleted and recreated empty on each setup, so it holds
            // native output from this process only.
            val stderrFile = File(cacheDir, STDERR_LOG)
            if (stderrFile.exists()) {
                stderrFile.delete()
            }
            stderrFile.createNewFile()

            val setupOptions = SetupOptions().apply {
                basePath = baseDir.path
                // Falls back to the internal files directory when external cache storage is
                // unavailable.
                workingPath = externalCacheDir?.path ?: baseDir.path
                tempPath = cacheDir.path
                fixAndroidStack = false
                isTVOS = false
            }

            Libbox.setup(setupOptions)
            Libbox.redirectStderr(stderrFile.path)
            Libbox.setMemoryLimit(true)

            libboxInitialized.set(true)
        }
    }

    /**
     * Entry point for a connection. It stores the config, tears down any previous runtime, then
     * creates and starts a new one. Failures are logged against the current attempt trace and
     * rethrown after partial resources are released.
     */
    override fun startVpnConnection(data: SingBoxConfiguration) {
        configRef.set(data)
        initializeLibboxOnce()

        // The previous runtime is taken out of runtimeRef and closed before the new one is built,
        // so two native services never share the TUN.
        runBlocking {
            val old = runtimeRef.getAndSet(null) ?: return@runBlocking
            old.close()
        }

        val trace = currentAttemptTrace()
        trace?.let {
            logger.stageStart(
                SingBoxStages.Boot.runtimePrepared,
                it,
                "singbox runtime setup",
                mapOf(
                    "hasWifi" to (wifiManager != null),
                    "hasCm" to (connectivityManager != null),
                ),
            )
        }

        val runtimeId = runtimeIdSeq.incrementAndGet()
        val managed =
            serviceScope.childScope(
                "protocol/singbox/tunnel#$runtimeId",
                libDispatchers.io,
            )

        // The network runtime uses the new runtime's scope, so closing `managed` also cancels the
        // monitor's listener work.
        val (networkMonitor: DefaultNetworkMonitor?, localDnsTransport: LocalDNSTransport?) =
            createAndStartNetworkRuntime(managed.scope)

        val commandServer = createCommandServerIfEnabled()

        trace?.let {
            logger.stageSuccess(
                SingBoxStages.Boot.runtimePrepared,
                it,
                "runtime prepared",
                mapOf(
                    "networkMonitor" to (networkMonitor != null),
                    "dns" to (localDnsTransport != null),
                    "commandServer" to (commandServer != null),
                ),
            )
        }

        trace?.let {
            logger.stageStart(
                SingBoxStages.Boot.nativeStart,
                it,
                "libbox newService",
                mapOf("runtimeId" to runtimeId),
            )
        }

        // Libbox.newService receives `this` as its platform interface. From here on, libbox may
        // call back into the methods below.
        val boxService =
            runCatching { LibboxBoxServiceHandle(delegate = Libbox.newService(data.rawConfiguration, this)) }
                .getOrElse { throwable ->
                    trace?.let {
                        // The runtime has not been published yet, so each partial resource
                        // (monitor, scope, command server) is released by hand before the error is
                        // rethrown.
                        logger.stageError(
                            SingBoxStages.Boot.nativeStart,
                            it,
                            "newService failed",
                            throwable,
                        )
                    }
                    configRef.set(null)
                    runBlocking { runCatching { networkMonitor?.stop() } }
                    managed.close()
                    commandServer?.let { runCatching { it.close() } }
                    throw throwable
                }

        val runtime =
            SingBoxRuntime(
                boxService,
                commandServer,
                localDnsTransport,
                { listener -> networkMonitor?.setListener(listener as? InterfaceUpdateListener) },
                { networkMonitor?.stop() },
                managed.scope,
            )
        // Published before start() because libbox callbacks made during start, such as openTun,
        // look up the runtime here and fail without it.
        runtimeRef.set(runtime)

        runCatching { boxService.start() }
            .onFailure { throwable ->
                trace?.let {
                    logger.stageError(
                        SingBoxStages.Boot.nativeStart,
                        it,
                        "boxService start failed",
                        throwable,
                    )
                }
                configRef.set(null)
                // compareAndSet clears the slot only if it still holds this runtime, so a runtime
                // stored by a newer start is left in place.
                runtimeRef.compareAndSet(runtime, null)
                runBlocking { runtime.close() }
                throw throwable
            }

        trace?.let {
            logger.stageSuccess(
                SingBoxStages.Boot.nativeStart,
                it,
                "libbox started",
                mapOf("runtimeId" to runtimeId),
            )
        }

        // createCommandServerIfEnabled always returns null here, so this call does nothing until a
        // command server is created.
        runCatching { commandServer?.setService(boxService.raw) }
            .onFailure { logger.e("CommandServer setService failed: $it") }

        trace?.let {
            logger.stageSuccess(
                SingBoxStages.Boot.nativeReady,
                it,
                "singbox native ready",
                mapOf(
                    "runtimeId" to runtimeId,
                    "commandServer" to (commandServer != null),
                ),
            )
        }
    }

    /**
     * Delegates teardown to stopRuntimeNonCancellable with both references. Failures are logged
     * and rethrown to the caller, and a successful stop logs both the requested and completed
     * stages.
     */
    override suspend fun stopVpnConnection() {
        val trace = currentAttemptTrace()
        trace?.let {
            logger.stageStart(
                SingBoxStages.Process.stopRequested,
                it,
                "singbox stop runtime",
            )
        }

        val result =
            runCatching {
                stopRuntimeNonCancellable(
                    runtimeRef,
                    configRef,
                )
            }

        result.onFailure { throwable ->
            trace?.let {
                logger.stageError(
                    SingBoxStages.Process.stopRequested,
                    it,
                    "singbox runtime stop failed",
                    throwable,
                )
            }
            throw throwable
        }

        trace?.let {
            logger.stageSuccess(
                SingBoxStages.Process.stopRequested,
                it,
                "singbox runtime stopped",
            )
            logger.stageSuccess(
                SingBoxStages.Process.stopCompleted,
                it,
                "singbox stop completed",
            )
        }
    }

    /**
     * Restarts with the last stored configuration asynchronously on opsScope. It returns at once
     * and does nothing when no configuration is stored. Restart failures are logged, not
     * propagated.
     */
    override fun serviceReload() {
        val cfg = configRef.get() ?: return
        opsScope.launch(opsScope.childCoroutineName("service-reload")) {
            val result = runCatching { restartVpn(cfg) }
            result.onFailure { logger.e("SingBox reload failed: $it") }
        }
    }

    /**
     * Stops the VPN asynchronously on opsScope, logging any failure instead of throwing.
     */
    override fun postServiceClose() {
        opsScope.launch(opsScope.childCoroutineName("post-service-close")) {
            val result = runCatching { stopVpn() }
            result.onFailure { logger.e("SingBox postServiceClose stopVpn failed: $it") }
        }
    }

    /**
     * The requested state is ignored. Any change triggers a full reload with the stored
     * configuration, while getSystemProxyStatus always reports the proxy as unavailable.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        serviceReload()
    }

    /**
     * Returns the UID that owns a connection, or -1. getConnectionOwnerUid needs Android Q, so
     * older releases get -1 straight away. Any exception from address parsing or the lookup is
     * logged and also yields -1.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String?,
        sourcePort: Int,
        destinationAddress: String?,
        destinationPort: Int,
    ): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return invalidUidCompat()
        }
        val invalid = invalidUidCompat()
        val cm = connectivityManager ?: return invalid

        return runCatching {
            val src = InetSocketAddress(sourceAddress, sourcePort)
            val dst = InetSocketAddress(destinationAddress, destinationPort)
            cm.getConnectionOwnerUid(ipProtocol, src, dst)
        }.onFailure { throwable ->
            logger.e("PlatformInterface: getConnectionOwnerUid failed -> $throwable")
        }.getOrDefault(invalid)
    }

    /**
     * Hands the listener to the active runtime's monitor. With no runtime, the call is dropped.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        runtimeRef.get()?.setDefaultInterfaceListener(listener)
    }

    /**
     * Clears the runtime's listener whatever listener is passed in.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        runtimeRef.get()?.setDefaultInterfaceListener(null)
    }

    private fun invalidUidCompat(): Int = -1

    /**
     * Lists each network known to ConnectivityManager as a libbox interface. Networks without link
     * properties or capabilities, or whose interface name has no matching
     * java.net.NetworkInterface, are skipped.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val manager = connectivityManager ?: return EmptyNetworkInterfaceIterator
        val networks = manager.allNetworks
        val systemInterfaces = Collections.list(
            NetworkInterface.getNetworkInterfaces(),
        )

        val result = ArrayList<LibboxNetworkInterface>()
        for (network in networks) {
            val ni = LibboxNetworkInterface()

            val link = manager.getLinkProperties(network) ?: continue
            val capabilities = manager.getNetworkCapabilities(network) ?: continue

            ni.name = link.interfaceName

            val javaInterface =
                systemInterfaces.firstOrNull { it.name == ni.name } ?: continue

            val dnsList =
                link.dnsServers
                    .mapNotNull { ip -> ip.hostAddress }

            ni.dnsServer = StringArray(dnsList)

            // Checks run in order, so a network reporting both Wi-Fi and cellular transports is
            // typed 0. Any transport other than the three listed gets 3.
            ni.type =
                when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }

            ni.index = javaInterface.index
            // An MTU lookup failure is logged and the field keeps its default, instead of dropping
            // the interface.
            runCatching { ni.mtu = javaInterface.mtu }
                .onFailure { throwable ->
                    logger.e("PlatformInterface: mtu lookup failed for ${ni.name} -> $throwable")
                }

            ni.addresses =
                StringArray(
                    ArrayList<String>().apply {
                        javaInterface.interfaceAddresses.forEach { address ->
                            add(toPrefix(address))
                        }
                    },
                )

            ni.flags = computeInterfaceFlags(javaInterface, capabilities)

            // Metered is the inverse of the not-metered capability, so a network that lacks that
            // capability counts as metered.
            ni.metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            result += ni
        }

        return InterfaceArray(result.iterator())
    }

    /**
     * VpnService.protect exempts this socket from the VPN's own routing, so libbox's outbound
     * traffic does not loop back into the TUN.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        protect(fd)
    }

    /**
     * Called by libbox to create the TUN. It checks VPN consent, configures a Builder from the
     * libbox options and app filter, logs route and DNS counts, establishes the interface and
     * hands it to the active runtime. It returns the raw file descriptor number.
     */
    override fun openTun(options: TunOptions): Int {
        val trace = currentAttemptTrace()
        trace?.let {
            logger.stageStart(
                BaseVpnStages.Connect.permissionChecked,
                it,
                "vpn permission prepare",
            )
        }

        // A non-null intent from prepare means the user has not granted VPN consent. Without
        // consent the interface cannot be established, so the call fails early with
        // SecurityException.
        val prepareIntent = prepare(this)
        if (prepareIntent != null) {
            val permissionException = SecurityException("VPN permission missing")
            trace?.let {
                logger.stageError(
                    BaseVpnStages.Connect.permissionChecked,
                    it,
                    "vpn permission missing",
                    permissionException,
                )
            }
            throw permissionException
        }
        trace?.let {
            logger.stageSuccess(
                BaseVpnStages.Connect.permissionChecked,
                it,
                "vpn permission ready",
            )
        }

        val builder = Builder()
        val sdk = Build.VERSION.SDK_INT
        val tunOptionsSnapshot = options.toSnapshot(sdk)
        // Copies the base class's application filter so the count logged and the list configured
        // are the same snapshot.
        val appFilter = cachedApplicationsFilter.toList()

        trace?.let {
            logger.stageStart(
                BaseVpnStages.Connect.tunConfigured,
                it,
                "configureTun",
                mapOf("sdk" to sdk, "filteredApps" to appFilter.size),
            )
        }

        val configureResult =
            runCatching {
                configureTun(
                    AndroidTunBuilderFacade(builder),
                    TunConfigureRequest(
                        "sing-box",
                        tunOptionsSnapshot,
                        appFilter,
                        sdk,
                    ),
                    ::reportAppFilterFailure,
                )
            }.onFailure { throwable ->
                trace?.let {
                    logger.stageError(
                        BaseVpnStages.Connect.tunConfigured,
                        it,
                        "configureTun failed",
                        throwable,
                    )
                }
            }.getOrThrow()

        trace?.let {
            logger.stageSuccess(
                BaseVpnStages.Connect.tunConfigured,
                it,
                "tun configured",
                mapOf(
                    "dns" to configureResult.dnsCount,
                    "hasIpv6" to configureResult.dnsIsIpv6,
                    "routeApi" to configureResult.routeApi,
                ),
            )
        }

        // Applied routes count the explicit ones plus the default route if it was added. For
        // example, 3 explicit IPv4 routes with a default route give 4.
        val appliedRouteCount4 =
            configureResult.ipv4RoutesCount + (if (configureResult.defaultRoute4Added) 1 else 0)
        val appliedRouteCount6 =
            configureResult.ipv6RoutesCount + (if (configureResult.defaultRoute6Added) 1 else 0)
        // Exclusions count only when the builder supports them. For example, 5 provided IPv6
        // exclusions with support false are reported as 0 applied.
        val appliedExcludeCount4 =
            if (configureResult.excludeRouteSupported) configureResult.ipv4ExcludeCount else 0
        val appliedExcludeCount6 =
            if (configureResult.excludeRouteSupported) configureResult.ipv6ExcludeCount else 0

        trace?.let {
            logger.stageStart(
                BaseVpnStages.Connect.routesApplied,
                it,
                "routes summary",
            )
        }
        logger.d(
            buildString {
                append("SingBox: openTun configured ")
                append("sdk=").append(sdk).append(' ')
                append("autoRoute=").append(tunOptionsSnapshot.autoRoute).append(' ')
                append("strictRoute=").append(tunOptionsSnapshot.strictRoute).append(' ')
                append("addr(v4=").append(configureResult.ipv4AddressCount)
                    .append(",v6=").append(configureResult.ipv6AddressCount).append(") ")
                append("routes(explicit4=").append(configureResult.ipv4RoutesCount)
                    .append(",explicit6=").append(configureResult.ipv6RoutesCount).append(",")
                    .append("default4=").append(configureResult.defaultRoute4Added)
                    .append(",default6=").append(configureResult.defaultRoute6Added).append(",")
                    .append("applied4=").append(appliedRouteCount4)
                    .append(",applied6=").append(appliedRouteCount6).append(") ")
                append("exclude(provided4=").append(configureResult.ipv4ExcludeCount)
                    .append(",provided6=").append(configureResult.ipv6ExcludeCount).append(",")
                    .append("applied4=").append(appliedExcludeCount4)
                    .append(",applied6=").append(appliedExcludeCount6).append(",")
                    .append("supported=").append(configureResult.excludeRouteSupported).append(") ")
                append("dns(count=").append(configureResult.dnsCount)
                    .append(",v6=").append(configureResult.dnsIsIpv6).append(") ")
                append("filteredApps(attempted=").append(appFilter.size)
                    .append(",applied=").append(configureResult.filteredApplicationsCount).append(") ")
                append("routeApi=").append(configureResult.routeApi)
            },
        )
        trace?.let {
            logger.stageSuccess(
                BaseVpnStages.Connect.routesApplied,
                it,
                "routes applied",
                mapOf(
                    "ipv4" to appliedRouteCount4,
                    "ipv6" to appliedRouteCount6,
                    "exclude4" to appliedExcludeCount4,
                    "exclude6" to appliedExcludeCount6,
                ),
            )
        }

        // Builder.establish returns null when the interface cannot be created. That case is turned
        // into an exception so libbox receives no invalid descriptor.
        val vpnInterface: ParcelFileDescriptor =
            builder.establish() ?: throw IllegalStateException("Failed to establish TUN")

        val runtime = runtimeRef.get()
        // If the runtime vanished while the TUN was being set up, the new descriptor is closed
        // here. Nothing else would own or close it.
        if (runtime == null) {
            runCatching { vpnInterface.close() }
            throw IllegalStateException("TUN established without active runtime")
        }

        // The runtime keeps the ParcelFileDescriptor, so the returned int stays valid until the
        // runtime releases it.
        runtime.setTunDescriptor(vpnInterface)
        return vpnInterface.fd
    }

    /**
     * Several packages can share one UID; only the first is reported. An empty string is returned
     * when the UID has no packages.
     */
    override fun packageNameByUid(uid: Int): String =
        packageManager.getPackagesForUid(uid)?.firstOrNull() ?: ""

    /**
     * Resolution failures are logged and mapped to the same -1 used for unknown connection owners.
     */
    override fun uidByPackageName(packageName: String): Int {
        return runCatching {
            PackageUidResolver.resolve(
                packageManager,
                packageName,
            )
        }
            .onFailure { throwable ->
                logger.e("PlatformInterface: uidByPackageName failed for $packageName -> $throwable")
            }
            .getOrDefault(invalidUidCompat())
    }

    /**
     * Returns null when there is no WifiManager or no connection info. An unknown SSID yields a
     * state with both fields empty instead of the placeholder text.
     */
    override fun readWIFIState(): WIFIState? {
        val manager = wifiManager ?: return null
        val info = manager.connectionInfo ?: return null
        val ssid = info.ssid

        if (ssid == WifiManager.UNKNOWN_SSID) {
            return WIFIState("", "")
        }

        // SSIDs are reported wrapped in quotes
        val cleanSsid = ssid.trim('"')
        // For example, a reported SSID of "Office" in quotes becomes Office; the BSSID is passed
        // through unchanged.
        return WIFIState(cleanSsid, info.bssid)
    }

    override fun clearDNSCache() {
        super.clearDNSCache()
    }

    /**
     * Formats the notification as type|identifier: body and sends it through writeLog, so it
     * reaches both the runtime log and the logger.
     */
    override fun sendNotification(notification: Notification?) {
        val n = notification ?: return
        writeLog("${n.typeName}|${n.identifier}: ${n.body}")
    }

    /**
     * Taken from the current runtime. It is null with no runtime or when the stored object is not
     * a LocalDNSTransport.
     */
    override fun localDNSTransport(): LocalDNSTransport? =
        runtimeRef.get()?.localDnsTransportOrNull() as? LocalDNSTransport

    /**
     * Exports every certificate in the Android CA store, which holds both system and
     * user-installed CAs, as PEM text. Aliases without a certificate or an encoding are skipped.
     * Kotlin's default Base64 adds no line breaks, so each body sits on one line between the
     * markers.
     */
    @OptIn(ExperimentalEncodingApi::class)
    override fun systemCertificates(): StringIterator {
        val ks = KeyStore.getInstance("AndroidCAStore")
        ks.load(null, null)

        val list = ArrayList<String>()
        for (alias in Collections.list(ks.aliases())) {
            val cert = ks.getCertificate(alias) ?: continue
            val der = cert.encoded ?: continue
            val pem = buildString {
                append("-----BEGIN CERTIFICATE-----\n")
                append(
                    Base64.encode(der),
                )
                append("\n-----END CERTIFICATE-----")
            }
            list += pem
        }
        return StringArray(list)
    }

    /**
     * Passed to configureTun as the callback for a package that could not be added to the app
     * filter; here it only logs.
     */
    private fun reportAppFilterFailure(packageName: String, throwable: Throwable) {
        logger.e("SingBox: application filter failed for $packageName: $throwable")
    }

    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        status.setAvailable(false)
        status.setEnabled(false)
        return status
    }

    /**
     * Parses the raw config through SingBoxConfiguration.fromRaw. Any exception is logged against
     * the attempt trace and turned into null. Only a redacted summary of the input is logged,
     * never the raw text.
     */
    override fun wrapConfig(rawConfig: String): SingBoxConfiguration? {
        val trace = currentAttemptTrace()
        trace?.let {
            logger.stageStart(
                SingBoxStages.Boot.configValidated,
                it,
                "singbox config validate",
                mapOf("summary" to ObservabilityRedaction.configSummary(rawConfig)),
            )
        }
        val result = runCatching { SingBoxConfiguration.fromRaw(rawConfig) }
        result.onSuccess { parsed ->
            trace?.let {
                logger.stageSuccess(
                    SingBoxStages.Boot.configValidated,
                    it,
                    "singbox config valid",
                    mapOf("length" to parsed.rawConfiguration.length),
                )
            }
        }
        result.onFailure { throwable ->
            trace?.let {
                logger.stageError(
                    SingBoxStages.Boot.configValidated,
                    it,
                    "singbox config invalid",
                    throwable,
                )
            }
        }
        return result.getOrNull()
    }

    /**
     * Every message goes to the active runtime's log if there is one. The logger then gets a
     * rate-limited, redacted milestone when an attempt trace exists. The limiter is consulted only
     * when a trace exists; otherwise, or when the limiter declines, the message goes to a plain
     * debug line.
     */
    override fun writeLog(message: String) {
        runtimeRef.get()?.writeLog(message)
        val trace = currentAttemptTrace()
        if (trace != null && stdoutLimiter.shouldLog()) {
            logger.milestone(
                ObservabilityLevel.DEBUG,
                SingBoxStages.Process.stdout,
                trace,
                "singbox stdout",
                mapOf("sample" to ObservabilityRedaction.textSample(message)),
            )
        } else {
            logger.d("CommandClient: $message")
        }
    }

    /**
     * Wraps a BoxService behind BoxServiceHandle. raw returns the BoxService itself, so it can be
     * passed back to a command server.
     */
    class LibboxBoxServiceHandle(
        private val delegate: BoxService,
    ) : BoxServiceHandle {
        override val raw: Any
            get() = delegate

        override fun start() {
            delegate.start()
        }

        override fun close() {
            delegate.close()
        }
    }

    /**
     * Adapts a CommandServer to CommandServerHandle. setService accepts any object and passes null
     * when it is not a BoxService.
     */
    class LibboxCommandServerHandle(
        private val delegate: CommandServer,
    ) : CommandServerHandle {
        override fun writeMessage(message: String) {
            delegate.writeMessage(message)
        }

        override fun start() {
            delegate.start()
        }

        override fun close() {
            delegate.close()
        }

        override fun setService(service: Any?) {
            delegate.setService(service as? BoxService)
        }
    }

    /**
     * Exposes a Kotlin iterator to libbox. It is single-pass: once consumed, it stays empty.
     */
    class InterfaceArray(
        private val iterator: Iterator<LibboxNetworkInterface>,
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()

        override fun next(): LibboxNetworkInterface = iterator.next()
    }

    /**
     * Shared empty iterator returned when no ConnectivityManager exists. next always throws
     * IllegalStateException.
     */
    data object EmptyNetworkInterfaceIterator : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = false

        override fun next(): LibboxNetworkInterface = error("No interfaces")
    }

    /**
     * Copies the items at construction, so later changes to the source list are not seen. len
     * reports the total count no matter how many items were already read.
     */
    class StringArray(
        items: List<String>,
    ) : StringIterator {
        private val items = items.toList()
        private var index = 0

        override fun len(): Int = items.size

        override fun hasNext(): Boolean = index < items.size

        override fun next(): String? {
            val value = items[index]
            index += 1
            return value
        }
    }

    private fun toPrefix(address: InterfaceAddress): String =
        if (address.address is Inet6Address) {
            val stripped = InetAddress.getByAddress(address.address.address)
            "${stripped.hostAddress}/${address.networkPrefixLength}"
        } else {
            "${address.address.hostAddress}/${address.networkPrefixLength}"
        }

    /**
     * The flag constants are single bits: up 1, loopback 8, point-to-point 16, running 64,
     * multicast 4096.
     */
    companion object {
        const val CONFIGURATION_KEY: String = "CONFIGURATION_KEY"
        private const val COMMAND_PORT: Int = 300
        private const val STDERR_LOG: String = "stderr.log"

        private const val IFF_UP = 1 shl 0
        private const val IFF_LOOPBACK = 1 shl 3
        private const val IFF_RUNNING = 1 shl 6

        private const val IFF_POINTOPOINT = 1 shl 4
        private const val IFF_MULTICAST = 1 shl 12
    }
}
