/*
 * Sets the log output of a JSON config to box.log under cacheDir/log. It returns the input
 * unchanged when parsing fails or the log object is missing, because the resulting null access
 * throws inside runCatching.
 */
package free.vpn.proxy.secure.utils

import com.google.gson.JsonParser

fun String.addLogs(cacheDir: String): String {
    return runCatching {
        val path = "$cacheDir/log/box.log"
        val jsonElement = JsonParser.parseString(this).asJsonObject
        jsonElement.getAsJsonObject("log").apply {
            addProperty("output", path)
        }.also { logJson -> jsonElement.add("log", logJson) }
        jsonElement.toString()
    }.onFailure { e -> println("JsonElementError: $e") }.getOrDefault(this)
}
