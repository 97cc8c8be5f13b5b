/*
 * Holds the remote configuration decoded from JSON by kotlinx.serialization into one Config value,
 * with its nested sections as separate serializable types. Each property is bound to its
 * snake_case JSON key through @SerialName, so renaming a property leaves the wire format
 * unchanged.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A key missing from the JSON takes the constructor default. Nested sections become a fresh
 * default instance rather than null, scalars become null, and dns becomes an empty list. An
 * explicit JSON null is accepted for every property except dns, which is non-nullable, so decoding
 * {"dns": null} fails under default Json settings.
 */
@Serializable
data class Config(
    @SerialName("app_type")
    val appType: String? = null,
    @SerialName("update")
    val update: Update? = Update(),
    @SerialName("retention_notif")
    val retentionNotif: RetentionNotif? = RetentionNotif(),
    @SerialName("secret_key")
    val secretKey: String? = null,
    @SerialName("ads_start")
    val adsStart: AdsStart? = AdsStart(),
    @SerialName("short_app_url")
    val shortAppUrl: String? = null,
    @SerialName("rating")
    val rating: Rating? = Rating(),
    @SerialName("our_apps")
    val ourApps: String? = null,
    @SerialName("ads_google")
    val adsGoogle: AdsGoogle? = AdsGoogle(),
    @SerialName("our_app_popup")
    val ourAppPopup: OurAppPopup? = OurAppPopup(),
    @SerialName("pop_star_show")
    val popStarShow: Int? = null,
    @SerialName("enable_local_cheker")
    val enableLocalCheker: Int? = null,
    @SerialName("local_cheker_port")
    val localChekerPort: Int? = null,
    @SerialName("dns")
    val dns: List<String> = listOf(),
    @SerialName("ads_domain")
    val adsDomain: String? = null,
    @SerialName("time_reconnect")
    val timeReconnect: Int? = null,
    @SerialName("banner_image_url")
    val bannerImageUrl: String? = null,
    @SerialName("banner_forward_url")
    val bannerForwardUrl: String? = null,
    @SerialName("ads_type_ru")
    val adsTypeRu: Int? = null,
    @SerialName("disable_inner_ads")
    val disableInnerAds: Int? = null,
    @SerialName("delay_ads_show")
    val delayAdsShow: Int? = null,
    @SerialName("show_inner_yandex_ads_on_start")
    val showInnerYandexAdsOnStart: Int? = null,
    @SerialName("delay_ads_after_success_connect")
    val delayAdsAfterSuccessConnect: Int? = null,
    @SerialName("reserve_api_url")
    val reserveApiUrl: String? = null,
    @SerialName("app_sections")
    val appSections: AppSections? = AppSections(),
    @SerialName("is_bad")
    val isBad: Int? = null
)
