/*
 * Defines a serializable server entry that can carry several xray strings, and converts it into a
 * flat config model that keeps only one of them.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.Serializable

@Serializable
data class Servers(
    val title: String? = null,
    val id: Int? = null,
    val country: String? = null,
    val xray: List<String> = emptyList(),
) {
    @Serializable
    data class AppConfigModel(
        val title: String? = null,
        val id: Int? = null,
        val country: String? = null,
        val xray: String? = null,
        val default_protocol: String = "xray",
    )

    companion object {
        /**
         * Keeps only the first xray entry, so an empty list gives null; default_protocol is not
         * set here and stays "xray".
         */
        fun Servers.asAppConfigModel(): AppConfigModel {
            return Servers.AppConfigModel(
                title = this.title,
                id = this.id,
                country = this.country,
                xray = this.xray.firstOrNull()
            )
        }
    }
}
