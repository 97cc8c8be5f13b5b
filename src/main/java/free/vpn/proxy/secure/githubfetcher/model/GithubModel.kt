/*
 * Serializable payload of config, servers and time, where any absent key takes the default shown.
 */
package free.vpn.proxy.secure.githubfetcher.model

import kotlinx.serialization.Serializable

@Serializable
data class GithubModel(
    val config: Config? = Config(),

    val servers: List<Servers> = emptyList(),
    val time: Long? = null,
)
