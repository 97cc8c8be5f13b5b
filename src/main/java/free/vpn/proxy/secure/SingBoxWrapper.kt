package free.vpn.proxy.secure

import android.app.ActivityManager
import android.content.Context
import com.lanlevio.basevpn.vpn.api.VpnConfig
import com.lanlevio.basevpn.vpn.api.VpnProtocol
import com.lanlevio.basevpn.vpn.api.VpnStateHolder
import com.lanlevio.basevpn.vpn.internal.stateholder.VpnUiStateRules
import com.lanlevio.basevpn.vpn.platform.state.ConnectionState
import free.vpn.proxy.secure.utils.LogHelper
import free.vpn.proxy.secure.utils.XrayConfigurationBuilder
import free.vpn.proxy.secure.utils.addDnsSettings
import free.vpn.proxy.secure.utils.addLogs
import free.vpn.proxy.secure.utils.addMux
import free.vpn.proxy.secure.utils.lookup
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.ShadowsocksOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.TrojanOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.VlessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.VmessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.parser.parse
import io.github.obvobex.xrayConfiguration.parser.toConfiguration
import java.io.File
import kotlin.io.encoding.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

object SingBoxWrapper {

    /** Created for the application's context by [checkRunning] (App.onCreate). */
    private lateinit var stateHolder: VpnStateHolder

    /**
     * Allowed apps of the last start, read by the library's applications filter at tun setup in the
     * VPN process, so they are kept in a file that both processes see.
     */
    var allowedPackages: Set<String>
        get() = allowedPackagesFile.takeIf { it.exists() }?.readLines()?.filter { it.isNotEmpty() }?.toSet().orEmpty()
        set(value) = allowedPackagesFile.writeText(value.joinToString("\n"))

    private val allowedPackagesFile get() = File(App.appContext.filesDir, "allowed_packages")

    private var connectionStatusJob: Job? = null

    /**
     * Each assignment cancels the previous collector and launches one that captures the assigned
     * value, so CONNECTED and DISCONNECTED transitions are reported to the listener given last.
     */
    var connectionStatus: XrayConnectionStatus? = null
        set(value) {
            connectionStatusJob?.cancel()
            connectionStatusJob = GlobalScope.launch {
                stateHolder.state.map(VpnUiStateRules::toConnectionState)
                    .flowOn(Dispatchers.IO)
                    .distinctUntilChanged()
                    .collect {
                        // Only CONNECTED and DISCONNECTED reach the listener. Because of
                        // distinctUntilChanged, a repeated identical state does not fire a second
                        // callback.
                        when (it) {
                            ConnectionState.CONNECTED -> {
                                value?.onConnected()
                            }
                            ConnectionState.DISCONNECTED -> {
                                value?.onDisconnected()
                            }

                            else -> Unit
                        }
                    }
            }
            field = value
        }

    private val config = "{\n" +
            "  \"log\": {\n" +
            "    \"level\": \"info\",\n" +
            "    \"output\": \"/data/user/0/free.vpn.proxy.secure/cache/log/box.log\"\n" +
            "  },\n" +
            "  \"dns\": {\n" +
            "    \"servers\": [\n" +
            "      {\n" +
            "        \"tag\": \"dns-remote\",\n" +
            "        \"address\": \"udp://1.1.1.1\",\n" +
            "        \"address_resolver\": \"dns-direct\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"tag\": \"dns-direct\",\n" +
            "        \"address\": \"1.1.1.1\",\n" +
            "        \"detour\": \"direct\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"tag\": \"dns-local\",\n" +
            "        \"address\": \"local\",\n" +
            "        \"detour\": \"direct\"\n" +
            "      }\n" +
            "    ],\n" +
            "    \"independent_cache\": true,\n" +
            "    \"final\": \"dns-remote\"\n" +
            "  },\n" +
            "  \"inbounds\": [\n" +
            "    {\n" +
            "      \"type\": \"tun\",\n" +
            "      \"tag\": \"tun-in\",\n" +
            "      \"interface_name\": \"tun0\",\n" +
            "      \"gso\": true,\n" +
            "      \"auto_route\": true,\n" +
            "      \"sniff\": true,\n" +
            "      \"sniff_override_destination\": true,\n" +
            "      \"domain_strategy\": \"ipv4_only\",\n" +
            "      \"inet4_address\": \"172.19.0.1/30\"\n" +
            "    }\n" +
            "  ],\n" +
            "  \"outbounds\": [\n" +
            "    {\n" +
            "      \"type\": \"urltest\",\n" +
            "      \"tag\": \"auto\",\n" +
            "      \"outbounds\": [\n" +
            "        \"vmess-0\",\n" +
            "        \"vmess-1\",\n" +
            "        \"vmess-2\",\n" +
            "        \"vmess-3\",\n" +
            "        \"vmess-4\",\n" +
            "        \"vmess-5\",\n" +
            "        \"vless-0\"\n" +
            "      ],\n" +
            "      \"interval\": \"11m\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"type\": \"direct\",\n" +
            "      \"tag\": \"direct\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"type\": \"block\",\n" +
            "      \"tag\": \"block\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"type\": \"dns\",\n" +
            "      \"tag\": \"dns-out\"\n" +
            "    },\n" +
            "    {\n" +
            "      \"type\": \"vmess\",\n" +
            "      \"tag\": \"vmess-0\",\n" +
            "      \"server\": \"proxy-node.example\",\n" +
            "      \"server_port\": 443,\n" +
            "      \"uuid\": \"00000000-0000-0000-0000-000000000000\",\n" +
            "      \"security\": \"chacha20-poly1305\",\n" +
            "      \"global_padding\": true,\n" +
            "      \"tls\": {\n" +
            "        \"enabled\": true,\n" +
            "        \"server_name\": \"proxy-node.example\",\n" +
            "        \"alpn\": \"http/1.1\"\n" +
            "      },\n" +
            "      \"transport\": {\n" +
            "        \"type\": \"ws\",\n" +
            "        \"path\": \"/defu\"\n" +
            "      }\n" +
            "    }\n" +
            "  ],\n" +
            "  \"route\": {\n" +
            "    \"rules\": [\n" +
            "      {\n" +
            "        \"protocol\": \"quic\",\n" +
            "        \"outbound\": \"block\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"protocol\": \"dns\",\n" +
            "        \"outbound\": \"dns-remote\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"ip_is_private\": true,\n" +
            "        \"outbound\": \"direct\"\n" +
            "      },\n" +
            "      {\n" +
            "        \"domain_suffix\": \"ru\",\n" +
            "        \"outbound\": \"direct\"\n" +
            "      }\n" +
            "    ],\n" +
            "    \"auto_detect_interface\": true,\n" +
            "    \"override_android_vpn\": true\n" +
            "  },\n" +
            "  \"experimental\": {\n" +
            "    \"cache_file\": {\n" +
            "      \"enabled\": true\n" +
            "    }\n" +
            "  }\n" +
            "}\n"

    var currentOutboundsCount = 0

    val connectionState: Flow<ConnectionState>
        get() = stateHolder.state.map(VpnUiStateRules::toConnectionState)
            .flowOn(Dispatchers.IO)
            .distinctUntilChanged()

    /**
     * Extracts the host (domain or IP) of the primary server from the given [Outbound] configuration.
     *
     * This function retrieves the hostname or IP address of the first server entry in the outbound's settings.
     * It supports different outbound protocols, such as Shadowsocks, Trojan, VLESS, and VMess, by checking
     * the structure of their respective configuration objects.
     *
     * @param outbound The outbound configuration object that may contain server information.
     * @return The host (domain or IP) of the primary server in the outbound configuration,
     *         or `null` if no server information is found.
     * @throws IllegalStateException if the outbound configuration type is unrecognized.
     */
    private fun getHost(outbound: Outbound): String? {
        return when (val setting = outbound.settings) {
            is ShadowsocksOutboundConfigurationObject -> {
                setting.servers.firstOrNull()?.address
            }
            is TrojanOutboundConfigurationObject -> {
                setting.servers.firstOrNull()?.address
            }
            is VlessOutboundConfigurationObject -> {
                setting.vnext.firstOrNull()?.address
            }
            is VmessOutboundConfigurationObject -> {
                setting.vnext.firstOrNull()?.address
            }
            else -> error("Unknown outbound configuration for take domain!")
        }
    }

    /**
     * Launches a service to handle VPN connection initialization using the provided configuration.
     *
     * This method starts a VPN service with the given
     * configuration data and a list of allowed applications, after adding
     * log settings to the configuration.
     *
     * @param configurationRaw Configuration string data for setting up the VPN, optionally Base64-encoded.
     * @param allowedApps A set of package names for apps that are allowed to use the VPN.
     */
    private fun initConnection(configurationRaw: String, allowedApps: Set<String>): Job =
        GlobalScope.launch(Dispatchers.IO) {
            // When the user selected apps, this application's package is added too
            val newAllowedApps: MutableSet<String> = allowedApps.toMutableSet()
            // The own package is added only when the caller passed some apps, so an empty set
            // reaches the service still empty.
            if (newAllowedApps.isNotEmpty()) {
                newAllowedApps.add(App.appContext.packageName)
            }

            // The input may be Base64 or plain JSON. Plain JSON contains characters outside the
            // Base64 alphabet, so decoding fails and the raw string is used as is.
            val decoded = try {
                Base64.Default.decode(configurationRaw).decodeToString()
            } catch (_: Throwable) {
                configurationRaw
            }

            // Log settings are added to the decoded text, so they must come after the Base64 step.
            val config = decoded.addLogs(App.appContext.cacheDir.path)

            allowedPackages = newAllowedApps
            stateHolder.connect(VpnConfig(config))
        }

    private suspend fun resolveDomains(outbounds: List<Outbound>): List<Outbound> {
        val result = mutableListOf<Outbound>()
        for (outbound in outbounds) {
            // getHost throws for settings types other than the four proxy kinds. runCatching turns
            // that into null, so those outbounds are added unchanged.
            val host = runCatching { getHost(outbound) }.getOrNull()
            if (!host.isNullOrEmpty()) {
                // If the lookup fails, the hostname is kept, so the server still gets an address.
                val address = lookup(host) ?: host
                LogHelper.writeLog("App DNS resolver: $host resolved as -> $address")
                val newOutbound = when (val setting = outbound.settings) {
                    is ShadowsocksOutboundConfigurationObject -> {
                        val serverAddress = setting.servers.map { configurationServer ->
                            if (host == configurationServer.address) {
                                configurationServer.copy(address = address)
                            } else {
                                configurationServer
                            }
                        }
                        outbound.copy(settings = setting.copy(servers = serverAddress))
                    }
                    is TrojanOutboundConfigurationObject -> {
                        val serverAddress = setting.servers.map { configurationServer ->
                            if (host == configurationServer.address) {
                                configurationServer.copy(address = address)
                            } else {
                                configurationServer
                            }
                        }
                        outbound.copy(settings = setting.copy(servers = serverAddress))
                    }
                    is VlessOutboundConfigurationObject -> {
                        val serverAddress = setting.vnext.map { configurationServer ->
                            if (host == configurationServer.address) {
                                configurationServer.copy(address = address)
                            } else {
                                configurationServer
                            }
                        }
                        outbound.copy(settings = setting.copy(vnext = serverAddress))
                    }
                    is VmessOutboundConfigurationObject -> {
                        val serverAddress = setting.vnext.map { configurationServer ->
                            if (host == configurationServer.address) {
                                configurationServer.copy(address = address)
                            } else {
                                configurationServer
                            }
                        }
                        outbound.copy(settings = setting.copy(vnext = serverAddress))
                    }
                    else -> outbound
                }
                result.add(newOutbound)
            } else {
                result.add(outbound)
            }
        }
        return result
    }

    /**
     * Checks if a VPN service process is currently running.
     *
     * @param context The [Context] in which the VPN service process may be running.
     */
    fun checkRunning(context: Context) {
        // Creating the holder starts its state sync: it begins as Checking and follows the
        // service over IPC, so a service process that is gone never reads as CONNECTED.
        stateHolder = VpnStateHolder.createForProtocol(context.applicationContext, VpnProtocol.SING_BOX)
        stateHolder.currentState()
    }

    /**
     * Checks if a process with the specified name is currently running.
     *
     * This function uses the [ActivityManager] to compare the provided [process] name
     * against a list of currently running app processes. It returns `true` if a process
     * with a matching name (ignoring case) is found, indicating the specified process is active.
     *
     * @param context The [Context] used to access system services to retrieve the [ActivityManager].
     * @param process The name of the process to check for.
     * @return `true` if a process with the specified name is currently running; `false` otherwise.
     */
    fun isProcessRunning(context: Context, process: String): Boolean {
        // On recent Android versions runningAppProcesses lists only the caller's own processes.
        // That is enough here because the checked process belongs to this package. Names are
        // compared ignoring case.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.runningAppProcesses.any {
            it.processName.equals(process, ignoreCase = true)
        }
    }

    /**
     * This expects the service to run in a separate process named "<package>:singBox". Renaming
     * that process breaks the check.
     */
    fun isSingBoxProcessRunning(context: Context) = isProcessRunning(
        context,
        "${context.packageName}:singBox"
    )

    fun start(configUri: String, allowedApps: Set<String>, isDirectRoutingAvailable: Boolean) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                // Old log files are deleted on IO before the new configuration is built, so the
                // new session's log starts empty.
                App.clearLogFiles()
            }
            // parse returns null for a link it cannot read. In that case nothing is started and
            // nothing is reported.
            val outbound = parse(configUri)
            if (outbound != null) {
                // Order of steps: application params, then host resolution over all outbounds
                // including any the builder added, then DNS settings, then mux.
                var configuration = outbound.toConfiguration().let {
                    with(XrayConfigurationBuilder) { it.addApplicationParams(isDirectRoutingAvailable) }
                }
                configuration = configuration.copy(
                    outbounds = resolveDomains(configuration.outbounds.orEmpty())
                )
                configuration = configuration.addDnsSettings()
                // Mux is added last and only when the preference is on.
                if (App.sp.muxEnabled) {
                    configuration = configuration.addMux()
                }
                // This passes plain JSON, which initConnection's Base64 fallback leaves unchanged.
                initConnection(configuration.raw(), allowedApps)
            }
        }
    }

    fun start(
        configurations: List<String>,
        allowedApps: Set<String>,
        isDirectRoutingAvailable: Boolean,
        onAllServersBanned: () -> Unit
    ) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                App.clearLogFiles()
            }
            // Only the first configuration is used, passed undecoded so it may be Base64 or plain
            // JSON. An empty list starts nothing.
            configurations.firstOrNull()?.let {
                initConnection(it, allowedApps)
            }
        }
    }

    fun stop() {
        // The application context is used, so stopping does not depend on the caller's context.
        GlobalScope.launch(Dispatchers.IO) { stateHolder.disconnect() }
    }
}
