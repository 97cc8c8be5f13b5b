/*
 * Deserializes the has_likes and has_followers JSON keys into nullable integers, so either may be
 * absent.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppSections(
    @SerialName("has_likes")
    val hasLikes: Int? = null,
    @SerialName("has_followers")
    val hasFollowers: Int? = null
)
