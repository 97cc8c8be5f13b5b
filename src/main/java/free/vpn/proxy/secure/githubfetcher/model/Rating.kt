/*
 * Holds rating settings decoded with kotlinx.serialization, each snake_case key mapped onto one
 * nullable property.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a key missing from the input decodes to null instead of
 * failing.
 */
@Serializable
data class Rating(
    @SerialName("type_dialog_new") val typeDialogNew: Int?=null,
    @SerialName("start_day_logic") val startDayLogic: Int?=null,
    @SerialName("repeat_logic") val repeatLogic: String?=null,
    @SerialName("with_true_actions") val withTrueActions: Int?=null,
    @SerialName("button_type_dialog") val buttonTypeDialog: Int?=null,
    @SerialName("button_start_day_show") val buttonStartDayShow: Int?=null
)
