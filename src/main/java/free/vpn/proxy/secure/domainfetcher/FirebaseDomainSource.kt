/*
 * Downloads a text object from a Firebase Storage bucket, runs it through the injected decryptor
 * and returns the result split into lines. Task callbacks are bridged into the suspending call,
 * and a failed download or a null decryption resumes with an empty list instead of throwing.
 */
package free.vpn.proxy.secure.domainfetcher

import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class FirebaseDomainSource(
    private val decryptString: (String) -> String?
) : DomainSource {
    private val storage = FirebaseStorage.getInstance(FB_BUCKET)

    override suspend fun fetchDomains() = suspendCancellableCoroutine { continuation ->
        storage
            .getReferenceFromUrl("$FB_BUCKET/crash1/crashlist.txt")
            .getBytes(Long.MAX_VALUE)
            .addOnSuccessListener {
                val data = it.decodeToString()
                val decrypted = decryptString(data)
                // Splitting on a newline keeps empty entries, so text ending in a newline yields a
                // trailing empty string.
                val domains = decrypted?.split("\n")?.map { line -> line } ?: emptyList()

                continuation.resume(domains)
            }
            .addOnFailureListener {
                continuation.resume(emptyList())
            }
    }

    private companion object {
        @Deprecated("""This bucket has an expired link and an expired billing (the billing will expire later). """)
        const val FB_BUCKET = "gs://vpnnew-4783f.appspot.com"
    }
}
