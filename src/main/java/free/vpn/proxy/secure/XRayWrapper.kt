/*
 * Starts and stops an Xray-based VPN service from one configuration URI or from a list of
 * candidates, and relays the service's stored connection state to one listener. Each start call
 * runs on a GlobalScope coroutine: it builds a configuration, rewrites each outbound's server host
 * to an address from the app's DNS lookup, optionally adds mux, and passes the raw configuration,
 * a domain and an app allow-list to XRayNgService. The connectionStatus setter collects the state
 * flow stored under the service class's simple name. checkRunning writes DISCONNECTED under that
 * same key when the service process is absent, so a listener hears that as a disconnect.
 */
package free.vpn.proxy.secure

import android.app.ActivityManager
import android.content.Context

import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.basevpn.storage.ProtocolsStorage
import com.lanlevio.state.getStateStorage
import com.lanlevio.vpnprotocols.xrayNg.XRayNgService

import free.vpn.proxy.secure.utils.LogHelper
import free.vpn.proxy.secure.utils.XrayConfigPicker
import free.vpn.proxy.secure.utils.XrayConfigurationBuilder
import free.vpn.proxy.secure.utils.addDnsSettings
import free.vpn.proxy.secure.utils.addMux
import free.vpn.proxy.secure.utils.lookup

import io.github.obvobex.xrayConfiguration.Protocol
import io.github.obvobex.xrayConfiguration.outbounds.Outbound
import io.github.obvobex.xrayConfiguration.outbounds.settings.ShadowsocksOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.TrojanOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.VlessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.outbounds.settings.VmessOutboundConfigurationObject
import io.github.obvobex.xrayConfiguration.parser.parse
import io.github.obvobex.xrayConfiguration.parser.toConfiguration

import androidx.datastore.preferences.core.stringPreferencesKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn

object XRayWrapper {

    /**
     * Collector for the current listener; null until connectionStatus is first assigned.
     */
    private var connectionStatusJob: Job? = null

    var connectionStatus: XrayConnectionStatus? = null
        set(value) {
            // Each assignment cancels the previous collector and starts a new one, so a replaced
            // listener hears no more state changes.
            connectionStatusJob?.cancel()
            connectionStatusJob = GlobalScope.launch {
                val key = stringPreferencesKey(XRayNgService::class.java.simpleName)

                ProtocolsStorage.getCurrentStateFlow(key)
                    .flowOn(Dispatchers.IO)
                    .distinctUntilChanged()
                    .collect {
                        // States other than CONNECTED and DISCONNECTED reach no callback;
                        // assigning null still starts a collector that calls nothing.
                        if (it == ConnectionState.CONNECTED) {
                            value?.onConnected()
                        } else if (it == ConnectionState.DISCONNECTED) {
                            value?.onDisconnected()
                        }
                    }
            }

            // The collector captures the new value directly, so storing the field after launching
            // does not delay callbacks.
            field = value
        }

    var currentOutboundsCount: Int = 0

    /**
     * Takes the address of the first server or vnext entry, or null when that list is empty;
     * unsupported settings throw, which resolveDomains absorbs with runCatching.
     */
    private fun Outbound.getHost(): String? {
        return when (val s = settings) {
            is ShadowsocksOutboundConfigurationObject -> s.servers.firstOrNull()?.address
            is TrojanOutboundConfigurationObject -> s.servers.firstOrNull()?.address
            is VlessOutboundConfigurationObject -> s.vnext.firstOrNull()?.address
            is VmessOutboundConfigurationObject -> s.vnext.firstOrNull()?.address
            else -> error("Unknown outbound configuration for take domain!")
        }
    }

    private fun initConnection(
        configurationRaw: String,
        domain: String,
        allowedApps: Set<String>
    ) = GlobalScope.launch(Dispatchers.IO) {
        // An empty allow-list stays empty, while a non-empty one also gets this app's package,
        // e.g. {"com.a"} becomes {"com.a", own package}.
        val newAllowedApps = allowedApps.toMutableSet()
        if (newAllowedApps.isNotEmpty()) {
            newAllowedApps.add(App.appContext.packageName)
        }
        XRayNgService.startService(
            App.appContext,
            configurationRaw,
            domain,
            ShadowsocksNotification::class.java.name,
            newAllowedApps.toTypedArray()
        )
    }

    // Replaces each outbound's server host with the address resolved by the app's DNS.
    private suspend fun resolveDomains(outbounds: List<Outbound>): List<Outbound> {
        // Only entries whose address equals the first entry's host are rewritten, e.g. servers
        // [a.com, b.com] become [resolved a.com, b.com]; when lookup returns null the host is kept
        // unchanged.
        return outbounds.map { outbound ->
            val host = runCatching { outbound.getHost() }.getOrNull()
            // Outbounds with a null or empty host, or with settings getHost rejects, pass through
            // untouched.
            if (!host.isNullOrEmpty()) {
                val resolvedIp = lookup(host) ?: host
                LogHelper.writeLog("App DNS resolver: $host resolved as -> $resolvedIp")

                when (val s = outbound.settings) {
                    is ShadowsocksOutboundConfigurationObject -> outbound.copy(
                        settings = s.copy(servers = s.servers.map {
                            if (host == it.address)
                                it.copy(address = resolvedIp) else it
                        })
                    )

                    is TrojanOutboundConfigurationObject -> outbound.copy(
                        settings = s.copy(servers = s.servers.map {
                            if (host == it.address)
                                it.copy(address = resolvedIp) else it
                        })
                    )

                    is VlessOutboundConfigurationObject -> outbound.copy(
                        settings = s.copy(vnext = s.vnext.map {
                            if (host == it.address)
                                it.copy(address = resolvedIp) else it
                        })
                    )

                    is VmessOutboundConfigurationObject -> outbound.copy(
                        settings = s.copy(vnext = s.vnext.map {
                            if (host == it.address)
                                it.copy(address = resolvedIp) else it
                        })
                    )

                    else -> outbound
                }
            } else {
                outbound
            }
        }
    }

    /**
     * Initializes ProtocolsStorage with the context's state storage, then corrects a stale state
     * if the service process has died.
     */
    fun checkRunning(context: Context) {
        ProtocolsStorage.init(getStateStorage(context))

        if (!isXrayNgProcessRunning(context)) {
            // Blocks the caller until the write finishes, so the stored state is DISCONNECTED
            // before checkRunning returns.
            runBlocking(Dispatchers.IO) {
                ProtocolsStorage.setCurrentState(
                    ConnectionState.DISCONNECTED,
                    stringPreferencesKey(XRayNgService::class.java.simpleName)
                )
            }
        }
    }

    fun isProcessRunning(context: Context, process: String): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Matches the full process name without regard to case; a process whose name merely
        // contains the text does not match.
        return manager.runningAppProcesses.any { it.processName.equals(process, ignoreCase = true) }
    }

    fun isXrayNgProcessRunning(context: Context): Boolean {
        // The service process is this package plus ":xrayNg", e.g. "com.example:xrayNg".
        return isProcessRunning(context, "${context.packageName}:xrayNg")
    }

    fun start(
        configUri: String,
        allowedApps: Set<String>,
        isDirectRoutingAvailable: Boolean
    ) {
        GlobalScope.launch {
            // Application parameters are added before DNS resolution, DNS settings after it, and
            // mux last; a null at any step ends the coroutine without a callback.
            val configuration = parse(configUri)
                ?.toConfiguration()
                ?.let { conf ->
                    with(XrayConfigurationBuilder) { conf.addApplicationParams(isDirectRoutingAvailable) }
                }
                ?.let { conf ->
                    val outbours = resolveDomains(conf.outbounds ?: emptyList())
                    conf.copy(outbounds = outbours)
                }
                ?.addDnsSettings()
                ?.let { conf ->
                    // Mux is not applied when any outbound uses VLESS, as in the list overload
                    if (App.sp.muxEnabled && conf.outbounds?.none { it.protocol == Protocol.VLESS } == true) conf.addMux() else conf
                }
                ?: return@launch

            // The domain becomes an empty string when domain() returns null or throws.
            val domain = runCatching { configuration.domain() ?: "" }.getOrDefault("")

            initConnection(
                configuration.raw(),
                domain,
                allowedApps
            )
        }
    }

    /**
     * Unlike the single-URI overload, this path adds no DNS settings itself and reports failure
     * through onAllServersBanned.
     */
    fun start(
        configurations: List<String>,
        allowedApps: Set<String>,
        isDirectRoutingAvailable: Boolean,
        onAllServersBanned: () -> Unit
    ) {

        GlobalScope.launch {
            // The picker receives all candidates plus the routing flag and yields either one
            // configuration or null.
            val configuration = XrayConfigPicker
                .getConfigurationWithSuccessPing(configurations, isDirectRoutingAvailable)
                ?.let { conf ->
                    val outbours = resolveDomains(conf.outbounds ?: emptyList())
                    conf.copy(outbounds = outbours)
                }
                ?.let { conf ->
                    // Mux is not applied when any outbound uses VLESS
                    if (App.sp.muxEnabled &&
                        conf.outbounds?.none { it.protocol == Protocol.VLESS } == true
                    ) conf.addMux() else conf
                }

            // A null from the picker invokes onAllServersBanned on this background coroutine, not
            // on the main thread.
            if (configuration == null) {
                onAllServersBanned()
                return@launch
            }

            val domain = runCatching { configuration.domain() ?: "" }.getOrDefault("")

            initConnection(
                configuration.raw(),
                domain,
                allowedApps
            )
        }
    }

    fun stop() {
        // Only asks the service to stop; the stored state is not written here, so listeners learn
        // of the change only through the state flow.
        XRayNgService.stopService(App.appContext)
    }

}
