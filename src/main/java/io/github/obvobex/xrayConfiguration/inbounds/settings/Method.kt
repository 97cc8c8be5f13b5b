/*
 * Shadowsocks cipher names, including the 2022 blake3 variants, "none" and "plain". Each constant
 * is written as its Xray string.
 */
package io.github.obvobex.xrayConfiguration.inbounds.settings

import io.github.obvobex.xrayConfiguration.findBySerialName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Shadowsocks ciphers under their Xray names.
 */
@Serializable
enum class Method {
    @SerialName("aes-128-gcm")
    AES_128_GCM,

    @SerialName("aes-256-gcm")
    AES_256_GCM,

    @SerialName("chacha20-poly1305")
    CHACHA20_POLY1305,

    @SerialName("chacha20-ietf-poly1305")
    CHACHA20_IETF_POLY1305,

    @SerialName("xchacha20-poly1305")
    XCHACHA20_POLY1305,

    @SerialName("xchacha20-ietf-poly1305")
    XCHACHA20_IETF_POLY1305,

    @SerialName("2022-blake3-aes-128-gcm")
    BLAKE3_AES_128_GCM,

    @SerialName("2022-blake3-aes-256-gcm")
    BLAKE3_AES_256_GCM,

    @SerialName("2022-blake3-chacha20-poly1305")
    BLAKE3_CHACHA20_POLY1305,

    @SerialName("none")
    NONE,

    @SerialName("plain")
    PLAIN;

    companion object {
        /**
         * find matches the serial name, not the constant name. find("2022-blake3-aes-128-gcm")
         * gives BLAKE3_AES_128_GCM, but find("BLAKE3_AES_128_GCM") throws NoSuchElementException
         * from first().
         */
        fun find(value: String): Method = findBySerialName(value)
    }
}
