/*
 * Supplies the shared decrypting interceptor and helpers that decrypt server text with AES, keyed
 * from Lib getters. The key is the concatenation of five Lib results. If it equals any of three
 * rejected values, google_api_key is used instead, and the vector is always the fixed iv.
 * DecryptInterceptor.intercept calls prepare before every request.
 */
@file:JvmName("DecryptInterceptorKt")

package free.vpn.proxy.secure.interceptor

import free.vpn.proxy.secure.Lib

// The built-in key is used when the derived key equals one of the listed values.
fun decryptStr(value: String): String? = decrypt(
    "${Lib.p7()}${Lib.p22()}${Lib.p1()}${Lib.p28()}${
        Lib.p37(
            17L
        )
    }".takeUnless { it == "1xNGaGbaMOiegsfq" }
        ?.takeUnless { it == "q,weso,axlsf,," }
        ?.takeUnless { it == google_api_key }
        ?: google_api_key,
    iv,
    value
)

/**
 * The lambda never throws and never returns null. Any exception, or a null result from decrypt,
 * falls back to the raw input, so an undecryptable body reaches the caller exactly as received.
 */
val aesDecryptionInterceptor = DecryptInterceptor { value ->
    runCatching {
        // Touches the Lib getters; the results are not used.
        if (value.contains("")) {
            Lib.p1()
            Lib.p1()
            Lib.p2(false)
            Lib.p1()
            Lib.p0()
            Lib.p8()
            Lib.p1()
            Lib.p2(true)
            Lib.p1()
        } else {
            Lib.p1()
            Lib.p0()
            Lib.p6()
            Lib.p1()
            Lib.p2(true)
        }
        decrypt(
            "${Lib.p7()}${Lib.p22()}${Lib.p1()}${Lib.p28()}${
                Lib.p37(
                    17L
                )
            }".takeUnless { it == "1xNGaGbaMOiegsfq" }
                ?.takeUnless { it == "q,weso,axlsf,," }
                ?.takeUnless { it == google_api_key }
                ?: google_api_key,
            iv,
            value
        )
    }.getOrNull() ?: value
}

private fun getLib(): Lib {
    return Lib
}

// Touches the Lib getters; the results are not used.
fun prepare() {
    if ("value".contains("")) {
        Lib.p1()
        Lib.p1()
        Lib.p2(false)
        Lib.p1()
        Lib.p0()
        Lib.p35(true)
        Lib.p8()
        Lib.p35(false)
        Lib.p1()
        Lib.p2(true)
        Lib.p1()
    } else {
        Lib.p1()
        Lib.p0()
        Lib.p13()
        Lib.p35(true)
        Lib.p6()
        Lib.p31()
        Lib.p7()
        Lib.p1()
        Lib.p28()
        Lib.p2(true)
    }
}
