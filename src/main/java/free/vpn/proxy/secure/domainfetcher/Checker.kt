/*
 * Sends a GET with a package header to the host's show-ads path and reports whether the status is
 * a success; any thrown error yields false.
 */
package free.vpn.proxy.secure.domainfetcher

import io.ktor.client.request.header
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

private fun String.buildUrl() = "https://$this/api/show-ads"

suspend fun String.isDomainAvailable(): Boolean {
    return try {
        this.buildUrl().getHttpStatement {
            header("package", "free.vpn.proxy.secure")
            method = HttpMethod.Get
        }.execute().status.isSuccess()
    } catch (_: Throwable) {
        false
    }
}
