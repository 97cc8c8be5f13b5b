package io.github.obvobex.xrayConfiguration.parser

import kotlinx.serialization.Serializable

/**
 * The JSON inside a vmess:// share link (v2rayN format); only the keys the parser reads.
 */
@Serializable
data class TempVmess(
    val add: String? = null,
    val port: Int? = null,
    val id: String? = null,
    val scy: String? = null,
    val security: String? = null,
    val sni: String? = null,
    val fp: String? = null,
    val tls: String? = null,
    val path: String? = null,
    val host: String? = null,
)
