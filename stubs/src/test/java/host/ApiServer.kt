// Stands in for the app's remote servers (host side, tests and Start only): the API server
// (https://<domain>/api/..., net-config.md section 9.1), the house-ads server (/api_google.php, 9.4)
// the GitHub fallback's file (/github/model.json, a GithubModel) and DNS-over-HTTPS (/dns-query, RFC 8484) on https://localhost:<port>, port = "port" in
// stubs/settings/lib.properties. Data: stubs/src/test/resources/apiserver/*.json; TLS: apiserver/tls.
package host

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ApiServer private constructor(val port: Int) : AutoCloseable {
    /** Every request as "METHOD /path?query", in arrival order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    /** Purchases recorded by POST purchase / purchase-temp: product_id, purchase_token, access_token. */
    val purchases: MutableList<Triple<String, String, String>> = CopyOnWriteArrayList()

    /** Served documents by file name (app-configuration, servers, configs, get-my-ip, ads, github); tests may replace one. */
    val documents: MutableMap<String, String> = ConcurrentHashMap(
        listOf("app-configuration", "servers", "configs", "get-my-ip", "ads", "github").associateWith { resource("$it.json") }
    )

    /** Accounts (net-config 9.1 `user`), loaded from users.json; purchase-temp adds to them. */
    val users: MutableList<JsonObject> =
        CopyOnWriteArrayList(JsonParser.parseString(resource("users.json")).asJsonArray.map { it.asJsonObject })

    private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "api-server").apply { isDaemon = true } }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        executor = this@ApiServer.executor
        createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} ${ex.requestURI.rawPath}" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val body = ex.requestBody.readBytes()
        when {
            path == "/dns-query" -> doh(ex, body)
            path == "/api_google.php" -> ads(ex)
            path == "/github/model.json" -> send(ex, 200, documents.getValue("github"), "text/plain")
            path.startsWith("/api/") -> api(ex, path.removePrefix("/api/"), String(body))
            else -> send(ex, 404, "")
        }
    }

    private fun api(ex: HttpExchange, path: String, body: String) {
        val post = ex.requestMethod == "POST"
        val parts = path.split("/")
        when {
            path == "show-ads" || path == "checker" -> send(ex, 200, "ok", "text/plain")
            path == "app-configuration" -> send(ex, 200, documents.getValue("app-configuration"))
            path == "openvpn-server" || path == "openvpn-server/test-list/ads" -> send(ex, 200, documents.getValue("servers"))
            parts.size == 3 && parts[0] == "openvpn-server" && parts[1] == "config" ->
                if (user(ex)?.let { paid(it) } == true) config(ex, parts[2]) else send(ex, 401, "{}")
            parts.size == 3 && parts[0] == "openvpn-server" && parts[1] == "free-config" ->
                if (server(parts[2])?.get("type")?.asInt == 1) config(ex, parts[2]) else send(ex, 403, "{}")
            path == "user" -> user(ex)?.let { send(ex, 200, it.toString()) } ?: send(ex, 401, "{}")
            path == "get-my-ip" && !post -> send(ex, 200, JsonParser.parseString(documents.getValue("get-my-ip")).asJsonObject
                .apply { addProperty("ip", ex.remoteAddress.address.hostAddress) }.toString())
            post && path == "purchase" -> {
                val user = user(ex) ?: return send(ex, 401, "{}")
                val purchase = purchaseOf(body) ?: return send(ex, 400, "{}")
                record(user, purchase)
                send(ex, 200, "{}")
            }
            post && path == "purchase-temp" -> {
                val purchase = purchaseOf(body) ?: return send(ex, 400, "{}")
                val user = byToken(purchase.second) ?: JsonObject().apply {
                    addProperty("access_token", UUID.randomUUID().toString().replace("-", "").take(8).uppercase())
                    addProperty("name", ""); addProperty("email", ""); addProperty("avatar", "")
                    addProperty("language_code", "en"); addProperty("time_zone", "UTC")
                    users += this
                }
                record(user, purchase)
                send(ex, 201, user.toString())
            }
            post && (path == "firebase-token" || path == "data-checker" || path == "multi-metric/add-to-log") -> send(ex, 200, "{}")
            path == "offer" -> send(ex, 200, "[]")
            else -> send(ex, 404, "{}")
        }
    }

    private fun ads(ex: HttpExchange) = when (query(ex)["method"]) {
        "getAdsData" -> send(ex, 200, documents.getValue("ads"))
        "trackStats" -> send(ex, 200, "{}")
        else -> send(ex, 404, "{}")
    }

    private fun server(id: String): JsonObject? = JsonParser.parseString(documents.getValue("servers")).asJsonArray
        .map { it.asJsonObject }.firstOrNull { it.get("openvpn_servers_id").asString == id }

    private fun config(ex: HttpExchange, id: String) =
        JsonParser.parseString(documents.getValue("configs")).asJsonObject.get(id)
            ?.let { send(ex, 200, it.toString()) } ?: send(ex, 404, "{}")

    /** The account of the Authorization token ("Bearer " optional): its access_token or one of its purchase tokens. */
    private fun user(ex: HttpExchange): JsonObject? =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.let { byToken(it) }

    private fun byToken(token: String): JsonObject? = users.firstOrNull { it.get("access_token")?.asString == token }
        ?: purchases.firstOrNull { it.second == token }?.let { p -> users.firstOrNull { it.get("access_token").asString == p.third } }

    private fun paid(user: JsonObject) =
        (user.get("vpn_plan_exp_date")?.asString?.toLongOrNull() ?: 0) * 1000 > System.currentTimeMillis()

    private fun purchaseOf(body: String): Pair<String, String>? = runCatching {
        val json = JsonParser.parseString(body).asJsonObject
        json.get("product_id").asString to json.get("purchase_token").asString
    }.getOrNull()

    /** A purchase gives the account 30 days of VIP from now. */
    private fun record(user: JsonObject, purchase: Pair<String, String>) {
        purchases += Triple(purchase.first, purchase.second, user.get("access_token").asString)
        user.addProperty("vpn_plan_exp_date", (System.currentTimeMillis() / 1000 + 30L * 24 * 3600).toString())
        user.addProperty("vpn_plan_offer_id", purchase.first)
    }

    /** RFC 8484: one question, GET ?dns=base64url or POST body; A for a host named in the data -> 127.0.0.1. */
    private fun doh(ex: HttpExchange, body: ByteArray) {
        val query = if (ex.requestMethod == "POST") body else Base64.getUrlDecoder().decode(query(ex)["dns"] ?: "")
        val buf = ByteBuffer.wrap(query).apply { position(12) }
        val labels = mutableListOf<String>()
        while (true) {
            val len = buf.get().toInt() and 0xff
            if (len == 0) break
            labels += String(ByteArray(len).also { buf.get(it) })
        }
        val type = buf.short.toInt()
        buf.short
        val known = labels.joinToString(".").lowercase() in dnsHosts()
        val answer = known && type == 1
        val out = ByteArrayOutputStream()
        DataOutputStream(out).run {
            write(query, 0, 2)
            // Only hosts taken from the served xray links, plus localhost, count as known; any
            // other name gets NXDOMAIN (rcode 3 in 0x8183), and a known name asked for any type
            // but A gets rcode 0 with no answer record.
            writeShort(if (known) 0x8180 else 0x8183)
            writeShort(1); writeShort(if (answer) 1 else 0); writeShort(0); writeShort(0)
            write(query, 12, buf.position() - 12)
            if (answer) {
                writeShort(0xC00C); writeShort(1); writeShort(1); writeInt(60); writeShort(4)
                write(byteArrayOf(127, 0, 0, 1))
            }
        }
        send(ex, 200, out.toByteArray(), "application/dns-message")
    }

    private fun dnsHosts(): Set<String> {
        val links = JsonParser.parseString(documents.getValue("servers")).asJsonArray
            .flatMap { s -> s.asJsonObject.getAsJsonArray("xray")?.map { it.asString } ?: emptyList() } +
            JsonParser.parseString(documents.getValue("configs")).asJsonObject.entrySet().map { it.value.asJsonObject.get("xray").asString }
        return links.map { it.substringAfter("@").substringBefore(":").substringBefore("?").lowercase() }.toSet() + "localhost"
    }

    private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&")
        .filter { "=" in it }.associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun send(ex: HttpExchange, code: Int, text: String, type: String = "application/json") =
        send(ex, code, text.toByteArray(), type)

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun resource(name: String): String =
        String(ApiServer::class.java.getResourceAsStream("/apiserver/$name")!!.readBytes()).replace("\${port}", port.toString())

    private fun sslContext(): SSLContext {
        val keys = KeyStore.getInstance("PKCS12").apply {
            ApiServer::class.java.getResourceAsStream("/apiserver/tls/server.p12")!!.use { load(it, PASSWORD) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    companion object {
        private val PASSWORD = "stubs123".toCharArray()

        /** Trusts the test CA (javax.net.ssl.trustStore) and starts the server on the settings' port. */
        @JvmStatic
        fun start(): ApiServer {
            trustTestCa()
            val settings = Properties().apply {
                File(System.getProperty("stubs.settings", "stubs/settings"), "lib.properties").reader().use { load(it) }
            }
            return ApiServer(settings.getProperty("port").toInt())
        }

        /** Sets javax.net.ssl.trustStore to a copy of apiserver/tls/truststore.p12 (the test CA only). */
        @JvmStatic
        fun trustTestCa() {
            val file = File.createTempFile("stubs-truststore", ".p12").apply { deleteOnExit() }
            ApiServer::class.java.getResourceAsStream("/apiserver/tls/truststore.p12")!!.use { file.writeBytes(it.readBytes()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", String(PASSWORD))
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        }
    }
}
