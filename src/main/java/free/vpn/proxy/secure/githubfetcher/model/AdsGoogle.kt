/*
 * Maps two snake_case JSON keys to nullable integers via kotlinx.serialization; a missing key
 * leaves its field null.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdsGoogle(
    @SerialName("start_day")
    val startDay: Int? = null,
    @SerialName("true_actions_interstitial_ad_status")
    val trueActionsInterstitialAdStatus: Int? = null
)
