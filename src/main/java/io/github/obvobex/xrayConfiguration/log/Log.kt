/*
 * The log section holds the access and error log targets and the log level.
 */
package io.github.obvobex.xrayConfiguration.log

import kotlinx.serialization.Serializable

@Serializable
data class Log(
    val access: String? = null,
    val error: String? = null,
    val loglevel: LogLevel? = null,
)
