/*
 * Holds update settings decoded by kotlinx.serialization from JSON; each field is nullable and
 * defaults to null, so a missing key decodes as null.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without SerialName, such as url, text and type, use their Kotlin names as JSON keys.
 */
@Serializable
data class Update(
    val url: String? = null,
    val text: String? = null,
    @SerialName("url_is_app")
    val urlIsApp: Int? = null,
    @SerialName("is_enable")
    val isEnable: Int? = null,
    @SerialName("version_min")
    val versionMin: Int? = null,
    @SerialName("version_max")
    val versionMax: Int? = null,
    val type: Int? = null
)
