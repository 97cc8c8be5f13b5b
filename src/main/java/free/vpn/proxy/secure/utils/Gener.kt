package free.vpn.proxy.secure.utils

import java.security.MessageDigest

/** MD5 hex digest of this text keyed with key. */
fun String.gener(key: String): String =
    MessageDigest.getInstance("MD5").digest((this + key).toByteArray()).joinToString("") { "%02x".format(it) }
