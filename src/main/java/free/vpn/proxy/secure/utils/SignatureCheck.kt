/*
 * Returns the MD5 digest of each signing certificate of the app's own package. isAppSignatureValid
 * compares nothing itself: it returns the digest list, which is empty when no signers are found or
 * the package lookup fails.
 */
package free.vpn.proxy.secure.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

object SignatureCheck {

    fun isAppSignatureValid(context: Context): List<String> {
        return try {
            // API 28 and later read apkContentsSigners from signingInfo; older versions read the
            // signatures array.
            val packageInfo: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager.getPackageInfo(context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.apkContentsSigners
            } else {
                context.packageManager.getPackageInfo(context.packageName,
                    PackageManager.GET_SIGNATURES).signatures
            }
            return packageInfo?.takeIf { it.isNotEmpty() }?.map {
                it.toByteArray().md5()
            } ?: emptyList()
        } catch (e: PackageManager.NameNotFoundException) {
            println("SignatureCheck: isAppSignatureValid -> ${e.message}")
            emptyList()
        }
    }

    /**
     * toHexString writes two lowercase characters per byte, so each 16-byte digest becomes a
     * 32-character string.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun ByteArray.md5(): String = MessageDigest
        .getInstance("MD5").digest(this).toHexString()
}
