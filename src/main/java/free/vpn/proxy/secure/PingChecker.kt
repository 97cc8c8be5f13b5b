/*
 * Watches the device log for burst-observatory warnings and calls stopListener once every outbound
 * has been reported. init launches a collector on the IO dispatcher that streams logcat lines from
 * logCatOutput and keeps only those containing FILTER. For each kept line it marks the named
 * outbound in a shared map, then checks whether the marked count equals the outbound count.
 * destroy cancels the scope, which ends the collection and the flow.
 */
package free.vpn.proxy.secure

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PingChecker(private val stopListener: () -> Unit) {

    companion object {
        private const val FILTER = "[Warning] app/observatory/burst"
        private const val FILTER_TAG = "GoLog"
    }

    private val scope by lazy { CoroutineScope(Dispatchers.Main) }
    /**
     * Starts with keys outbound-0 to outbound-(n-1), all false, where n is read once at
     * construction; for example, 3 outbounds give three unmarked keys.
     */
    private val blockedOutboundsMap = List(getOutboundsCount()) { index -> "outbound-$index" to false }
        .toMap()
        .toMutableMap()


    private fun checkIsAllBlocked(): Boolean {
        // With 3 outbounds, this is true only when three map entries are marked true.
        return blockedOutboundsMap.count { it.value } == getOutboundsCount()
    }

    private suspend fun checkLine(line: String) {
        val regex = "outbound-\\d+".toRegex()

        runCatching {
            regex.findAll(line).map { it.value }.toList()
        }.getOrNull()?.firstOrNull()?.also {
            if (it.isNotEmpty()) blockedOutboundsMap[it] = true
        }
    }

    private fun getOutboundsCount() =
        XRayWrapper.currentOutboundsCount

    private fun logCatOutput(filter: String): Flow<String> = channelFlow {
        // Clear old log entries before reading new ones; the clear is awaited and released first.
        Runtime.getRuntime().exec("logcat -c").run { waitFor(); destroy() }
        // A short pause after the clear before the reader starts.
        delay(3.milliseconds)
        // The -s option prints only entries with the given tag.
        val process = Runtime.getRuntime().exec("logcat -s $filter")
        // Registered before the endless read, so closing the flow destroys the process and ends it.
        invokeOnClose {
            process.destroy()
        }
        process.inputStream.bufferedReader().use { reader ->
            reader.lineSequence().forEach {
                ensureActive()
                send(it)
            }
        }
    }.flowOn(Dispatchers.IO)

    fun destroy() {
        scope.cancel()
    }

    fun init() {
        scope.launch(Dispatchers.IO) {
            logCatOutput(FILTER_TAG)
                .filter { line ->
                    FILTER in line
                }
                .collect {
                    checkLine(it)
                    // Runs after every matching line, so once all are marked, each later line
                    // calls stopListener again.
                    if (checkIsAllBlocked()) {
                        withContext(Dispatchers.Main) {
                            stopListener()
                        }
                    }
                }
        }
    }
}
