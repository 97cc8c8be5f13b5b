/*
 * Protocol names used in the "protocol" field of inbounds and outbounds. Each constant is written
 * as its lowercase serial name; for example, SHADOWSOCKS is written as "shadowsocks".
 */
package io.github.obvobex.xrayConfiguration

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Protocol {
    @SerialName("vmess")
    VMESS,

    @SerialName("vless")
    VLESS,

    @SerialName("trojan")
    TROJAN,

    @SerialName("shadowsocks")
    SHADOWSOCKS,

    @SerialName("socks")
    SOCKS,

    @SerialName("http")
    HTTP,

    @SerialName("blackhole")
    BLACKHOLE,

    @SerialName("freedom")
    FREEDOM;

    companion object {
        /**
         * Short name of SHADOWSOCKS; both names are the same protocol.
         */
        val SS = SHADOWSOCKS
    }
}
