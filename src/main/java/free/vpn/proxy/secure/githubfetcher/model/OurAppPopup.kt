/*
 * Reads the "show_interval" key as text, and leaves it null when absent.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OurAppPopup(
    @SerialName("show_interval")
    val showInterval: String? = null,
)
