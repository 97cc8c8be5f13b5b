/*
 * Serves canned 200 responses built from GithubFetcher.model while App.isStubByGithub is set;
 * otherwise the request proceeds untouched. Path segments choose the payload. app-configuration
 * returns the model's config. openvpn-server with config or free-config returns one server
 * converted by asAppConfigModel, and any other openvpn-server path returns the whole server list.
 * A missing model or unmatched server gives an empty body.
 */
package free.vpn.proxy.secure.interceptor

import free.vpn.proxy.secure.App
import free.vpn.proxy.secure.githubfetcher.GithubFetcher
import free.vpn.proxy.secure.githubfetcher.model.Servers.Companion.asAppConfigModel
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

class GithubInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        return if (App.isStubByGithub){
            val segments = req.url.pathSegments
            val stubResponse = when {
                segments.contains("app-configuration") -> {
                    (GithubFetcher.model?.config)?.run {
                        GithubFetcher.toJson(this)
                    }.orEmpty().toResponseBody()
                }
                segments.contains("openvpn-server") -> {
                    if (segments.contains("config") || segments.contains("free-config")) {
                        // The last segment is the server id, so /openvpn-server/config/42 looks up
                        // id 42; a non-numeric last segment makes toInt throw
                        // NumberFormatException out of intercept.
                        segments.last().toInt().let { id ->
                            GithubFetcher.model?.servers?.firstOrNull { it.id == id }?.asAppConfigModel()
                                ?.let { GithubFetcher.toJson(it) }
                        }.orEmpty().toResponseBody()
                    } else {
                        (GithubFetcher.model?.servers)?.run {
                            GithubFetcher.toJson(this)
                        }.orEmpty().toResponseBody()
                    }
                }
                else -> "".toResponseBody()
            }
            // The stub is built around the original request with message "stub" and no content
            // type.
            Response.Builder()
                .request(req)
                .code(200)
                .body(stubResponse)
                .protocol(Protocol.HTTP_1_1)
                .message("stub")
                .build()
        } else {
            chain.proceed(req)
        }
    }
}
