/*
 * Xray log levels, each written in lowercase; for example, Warning is written as "warning".
 */
package io.github.obvobex.xrayConfiguration.log

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class LogLevel {
    @SerialName("debug")
    Debug,

    @SerialName("info")
    Info,

    @SerialName("warning")
    Warning,

    @SerialName("error")
    Error,

    @SerialName("none")
    None,
}
