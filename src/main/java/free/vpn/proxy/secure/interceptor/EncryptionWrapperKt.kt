/*
 * Symmetric AES/CBC/PKCS5 helpers. decrypt Base64-decodes its input and returns the plaintext, and
 * encrypt returns Base64 without line breaks. The String overloads convert key and vector with
 * toByteArray and delegate to the byte-array versions; any exception is printed and becomes a null
 * result.
 */
@file:JvmName("EncryptionWrapperKt")

package free.vpn.proxy.secure.interceptor

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Both strings have 16 characters, so each gives 16 bytes, matching AES-128's key size and the
 * 16-byte vector that CBC requires.
 */
const val google_api_key = "KnwKV3kmijGE116t"
const val iv = "0000000000000000"

fun decrypt(key: String, initVector: String, encrypted: String): String? =
    decrypt(key.toByteArray(), initVector.toByteArray(), encrypted)

fun decrypt(
    key: ByteArray,
    initVector: ByteArray,
    encrypted: String
): String? {
    try {
        val ivSpec = IvParameterSpec(initVector)
        val skeySpec = SecretKeySpec(key, "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
        // Base64.DEFAULT accepts line-wrapped input. Bad Base64, a wrong key or broken padding
        // throws here and ends in null.
        val original: ByteArray = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT))
        // The plaintext bytes are decoded with the platform default charset.
        return String(original)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return null
}

fun encrypt(encrypted: String): String? = encrypt(
    google_api_key.toByteArray(),
    iv.toByteArray(),
    encrypted
)

fun encrypt(
    key: ByteArray,
    initVector: ByteArray,
    encrypted: String
): String? {
    try {
        val ivSpec = IvParameterSpec(initVector)
        val skeySpec = SecretKeySpec(key, "AES")
        val cipher: Cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec)
        val encryptedBytes: ByteArray = cipher.doFinal(encrypted.toByteArray())
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
    return null
}
