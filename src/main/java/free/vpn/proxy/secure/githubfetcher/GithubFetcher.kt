package free.vpn.proxy.secure.githubfetcher

import free.vpn.proxy.secure.domainfetcher.domainFetcherClient
import free.vpn.proxy.secure.githubfetcher.model.GithubModel
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The GitHub fallback: downloads the app's config and servers (GithubModel) from the encrypted
 * address, which GithubInterceptor then answers the API with.
 */
object GithubFetcher {
    // the encrypted address of the GitHub file; the original is not in the repo: this one is the
    // replacement server's copy, under the key that the Lib stand-in's settings give
    private const val URL = "vxnRQF3aXmiifccjSHt2UtdQTImjrQwr/WgP95jUwy7Z0QYtVX9agHmHJGP2PT/4"

    /**
     * ignoreUnknownKeys lets new server fields through without failing; encodeDefaults makes
     * toJson write default values too.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Null until a fetch succeeds; a failed fetch leaves the previous model in place.
     */
    var model: GithubModel? = null

    inline fun <reified T> toJson(value: T): String = json.encodeToString(value)

    fun fetch(decrypt: (String) -> String?, onSuccess: () -> Unit) {
        GlobalScope.launch(Dispatchers.IO) {
            // A null from decrypt ends the fetch silently, and onSuccess is never called.
            val url = decrypt(URL) ?: return@launch
            // Network and parse errors are swallowed the same way, leaving model unchanged and
            // onSuccess uncalled.
            val fetched = runCatching {
                json.decodeFromString<GithubModel>(domainFetcherClient.get(url).bodyAsText())
            }.getOrNull() ?: return@launch
            model = fetched
            // Runs on the main thread after model is set, so the callback can read it.
            withContext(Dispatchers.Main) { onSuccess() }
        }
    }
}
