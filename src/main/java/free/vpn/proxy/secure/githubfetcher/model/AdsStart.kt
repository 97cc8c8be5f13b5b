/*
 * Defines a kotlinx.serialization record whose snake_case serialized keys map onto camelCase
 * properties through SerialName.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so input missing any key still decodes with
 * that field null. The package property needs backticks because package is a Kotlin keyword.
 */
@Serializable
data class AdsStart(
    val status: Int? = null,
    val banner: String? = null,
    val url: String? = null,
    val title: String? = null,
    val cancel: String? = null,
    val click: String? = null,
    @SerialName("is_app")
    val isApp: String? = null,

    val description: String? = null,

    @SerialName("sessions_start")
    val sessionsStart: Int? = null,

    @SerialName("sessions_duration")
    val sessionsDuration: Int? = null,

    @SerialName("time_from_start")
    val timeFromStart: Int? = null,

    @SerialName("package")
    val `package`: String? = null,

    @SerialName("ads_reload_timeout")
    val adsReloadTimeout: Int? = null,
)
