/*
 * Picks the first share URI whose configuration answers a live probe. Each URI is parsed,
 * converted to an XrayConfiguration and given application params by XrayConfigurationBuilder, then
 * probed through Libv2ray; the work runs on the IO dispatcher.
 */
package free.vpn.proxy.secure.utils

import io.github.obvobex.xrayConfiguration.XrayConfiguration
import io.github.obvobex.xrayConfiguration.parser.parse
import io.github.obvobex.xrayConfiguration.parser.toConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.withContext
import libv2ray.Libv2ray

object XrayConfigPicker {

    suspend fun getConfigurationWithSuccessPing(
        uris: List<String>,
        isDirectRoutingAvailable: Boolean,
    ): XrayConfiguration? = withContext(Dispatchers.IO) {
        // The flow is cold and sequential, so each URI is parsed and probed before the next, and
        // nothing after the first success is touched.
        return@withContext uris
            .asFlow()
            .mapNotNull {
                // URIs that fail to parse or convert give null and are dropped by mapNotNull.
                return@mapNotNull parse(it)
                    ?.toConfiguration()
                    ?.let { configuration ->
                        with(XrayConfigurationBuilder) {
                            configuration.addApplicationParams(isDirectRoutingAvailable)
                        }
                    }
            }
            .firstOrNull { configuration ->
                return@firstOrNull runCatching {
                    val ping = Libv2ray.measureOutboundDelay(
                        configuration.raw(),
                        "http://cp.cloudflare.com/generate_204"
                    )
                    // A delay of -1 means the probe failed; any other value is logged as
                    // milliseconds.
                    val isSuccess = ping != -1L
                    if (isSuccess) {
                        println("XrayConfigPicker: success ping ${configuration.domain()} —> ${ping}ms")
                    } else {
                        println("XrayConfigPicker: timeout ${configuration.domain()}!")
                    }
                    return@runCatching isSuccess
                }.onFailure {
                    println("XrayConfigPicker: getConfigurationWithSuccessPing v2rayPoint: ${it.message}")
                }.getOrDefault(false)
            }
    }

}
