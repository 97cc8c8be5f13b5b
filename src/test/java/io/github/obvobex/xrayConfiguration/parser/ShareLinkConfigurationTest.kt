/*
 * Checks that vmess, vless, trojan and shadowsocks share links become the expected Xray JSON.
 * build chains the steps: parse the link, make a configuration, add the application params with
 * the direct flag, add DNS, optionally add mux, then render the text and reparse it with
 * kotlinx.serialization so the tests can walk the tree. A null anywhere in the chain, such as an
 * unreadable link, makes build return null, and the tests' !! turns that into a failure. The get
 * and text extensions throw on a missing key or the wrong kind of element, so an absent field also
 * fails a test.
 */
package io.github.obvobex.xrayConfiguration.parser

import free.vpn.proxy.secure.utils.XrayConfigurationBuilder
import free.vpn.proxy.secure.utils.addDnsSettings
import free.vpn.proxy.secure.utils.addMux
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** Connect: share link -> Xray JSON, by the steps of SingBoxWrapper.start(uri) (host lookup left out). */
class ShareLinkConfigurationTest {

    /**
     * With mux false the last let passes the configuration through unchanged.
     */
    private fun build(uri: String, direct: Boolean = false, mux: Boolean = false): JsonElement? =
        parse(uri)?.toConfiguration()
            ?.let { with(XrayConfigurationBuilder) { it.addApplicationParams(direct) } }
            ?.addDnsSettings()
            ?.let { if (mux) it.addMux() else it }
            ?.raw()
            ?.let { Json.parseToJsonElement(it) }

    /**
     * getValue throws for a missing key, and jsonObject throws if the element is not an object.
     */
    private operator fun JsonElement.get(key: String): JsonElement = jsonObject.getValue(key)
    private operator fun JsonElement.get(index: Int): JsonElement = jsonArray[index]
    /**
     * content gives the primitive's text without quotes, so a numeric port compares equal to
     * "443".
     */
    private val JsonElement.text get() = jsonPrimitive.content

    /**
     * The proxy outbound must come first; its tag is asserted before it is returned.
     */
    private fun proxy(config: JsonElement) = config["outbounds"][0].also { assertEquals("proxy", it["tag"].text) }

    @Test
    fun vmessLinkGivesWsTlsOutboundWithTheAppInboundsAndDns() {
        val config = build(
            "vmess://eyJ2IjoiMiIsInBzIjoidCIsImFkZCI6InZtLmV4YW1wbGUuY29tIiwicG9ydCI6IjQ0MyIsImlkIjoiMTExMTExMTEtMjIyMi0zMzMzLTQ0NDQtNTU1NTU1NTU1NTU1IiwiYWlkIjoiMCIsInNjeSI6ImF1dG8iLCJuZXQiOiJ3cyIsInRscyI6InRscyIsInNuaSI6InZtLmV4YW1wbGUuY29tIiwicGF0aCI6Ii93cyIsImhvc3QiOiJjZG4uZXhhbXBsZS5jb20ifQ=="
        )!!
        val proxy = proxy(config)
        assertEquals("vmess", proxy["protocol"].text)
        val server = proxy["settings"]["vnext"][0]
        assertEquals("vm.example.com", server["address"].text)
        assertEquals("443", server["port"].text)
        assertEquals("11111111-2222-3333-4444-555555555555", server["users"][0]["id"].text)
        assertEquals("auto", server["users"][0]["security"].text)
        // A class discriminator would add a "type" key to the settings object, so its absence is
        // checked.
        assertFalse("no class discriminator", "type" in proxy["settings"].jsonObject)
        val stream = proxy["streamSettings"]
        assertEquals("ws", stream["network"].text)
        assertEquals("tls", stream["security"].text)
        assertEquals("vm.example.com", stream["tlsSettings"]["serverName"].text)
        assertEquals("/ws", stream["wsSettings"]["path"].text)
        assertEquals("cdn.example.com", stream["wsSettings"]["headers"]["Host"].text)
        // Mux is off by default, so the proxy has no mux key at all.
        assertNull(proxy.jsonObject["mux"])

        // Without direct the outbounds are exactly proxy, then block.
        assertEquals(listOf("proxy", "block"), config["outbounds"].jsonArray.map { it["tag"].text })
        val inbounds = config["inbounds"].jsonArray
        assertEquals(listOf("socks", "http"), inbounds.map { it["protocol"].text })
        assertEquals(listOf("127.0.0.1", "127.0.0.1"), inbounds.map { it["listen"].text })
        assertEquals(listOf("10808", "10809"), inbounds.map { it["port"].text })
        assertEquals("noauth", inbounds[0]["settings"]["auth"].text)
        assertEquals("0-65535", config["routing"]["rules"].jsonArray.last()["port"].text)
        assertEquals("1.1.1.1", config["dns"]["servers"][0].text)
        assertEquals("53", config["dns"]["servers"][1]["port"].text)
        assertEquals("8.8.8.8", config["dns"]["hosts"]["dns.google"][0].text)
        assertEquals("info", config["log"]["loglevel"].text)
    }

    @Test
    fun vmessLinkWithoutTlsGivesPlainStream() {
        val stream = proxy(
            build(
                "vmess://eyJ2IjoiMiIsInBzIjoidCIsImFkZCI6InZtLmV4YW1wbGUuY29tIiwicG9ydCI6IjgwIiwiaWQiOiIxMTExMTExMS0yMjIyLTMzMzMtNDQ0NC01NTU1NTU1NTU1NTUiLCJhaWQiOiIwIiwic2N5IjoiYXV0byIsIm5ldCI6IndzIiwicGF0aCI6Ii93cyIsImhvc3QiOiJjZG4uZXhhbXBsZS5jb20ifQ=="
            )!!
        )["streamSettings"]
        // When the link has no tls field, security is "none" and no tlsSettings object is written.
        assertEquals("none", stream["security"].text)
        assertNull(stream.jsonObject["tlsSettings"])
    }

    @Test
    fun vlessRealityLinkReadsItsQueryAndGetsMuxWhenOn() {
        val proxy = proxy(
            build(
                "vless://uuid-1@1.2.3.4:443?type=tcp&security=reality&pbk=PBK&fp=chrome&sni=www.example.com&sid=ab12&spx=%2F&flow=xtls-rprx-vision#name",
                mux = true
            )!!
        )
        assertEquals("vless", proxy["protocol"].text)
        val server = proxy["settings"]["vnext"][0]
        assertEquals("1.2.3.4", server["address"].text)
        assertEquals("443", server["port"].text)
        assertEquals("uuid-1", server["users"][0]["id"].text)
        // VLESS users get encryption "none" even though the link has no encryption parameter.
        assertEquals("none", server["users"][0]["encryption"].text)
        assertEquals("xtls-rprx-vision", server["users"][0]["flow"].text)
        val stream = proxy["streamSettings"]
        assertEquals("tcp", stream["network"].text)
        assertEquals("reality", stream["security"].text)
        val reality = stream["realitySettings"]
        // The query values are URL-decoded: spx=%2F becomes the spiderX value "/".
        assertEquals(
            listOf("www.example.com", "chrome", "PBK", "ab12", "/"),
            listOf("serverName", "fingerprint", "publicKey", "shortId", "spiderX").map { reality[it].text }
        )
        assertEquals("true", proxy["mux"]["enabled"].text)
        // addMux sets concurrency to 8.
        assertEquals("8", proxy["mux"]["concurrency"].text)
    }

    @Test
    fun trojanLinkGivesTlsOutboundAndDirectRoutingWhenAsked() {
        val config = build(
            "trojan://pass@tj.example.com:8443?security=tls&type=tcp&sni=tj.example.com&fp=chrome&alpn=h2,http/1.1#t",
            direct = true
        )!!
        val proxy = proxy(config)
        assertEquals("trojan", proxy["protocol"].text)
        val server = proxy["settings"]["servers"][0]
        assertEquals("tj.example.com", server["address"].text)
        assertEquals("8443", server["port"].text)
        assertEquals("pass", server["password"].text)
        val tls = proxy["streamSettings"]["tlsSettings"]
        assertEquals("tj.example.com", tls["serverName"].text)
        assertEquals("chrome", tls["fingerprint"].text)
        // The alpn value "h2,http/1.1" is split on the comma into a two-element array.
        assertEquals(listOf("h2", "http/1.1"), tls["alpn"].jsonArray.map { it.text })

        // With direct = true, a freedom outbound tagged direct is added last and the second
        // routing rule points to it.
        val direct = config["outbounds"].jsonArray.last()
        assertEquals("freedom", direct["protocol"].text)
        assertEquals("direct", direct["tag"].text)
        assertEquals("direct", config["routing"]["rules"][1]["outboundTag"].text)
    }

    @Test
    fun shadowsocksLinkGivesMethodAndPassword() {
        // The userinfo before @ carries the method and password that the asserts below expect.
        val proxy = proxy(build("ss://YWVzLTI1Ni1nY206c2VjcmV0@5.6.7.8:8388#ss", mux = true)!!)
        assertEquals("shadowsocks", proxy["protocol"].text)
        val server = proxy["settings"]["servers"][0]
        assertEquals("5.6.7.8", server["address"].text)
        assertEquals("8388", server["port"].text)
        assertEquals("aes-256-gcm", server["method"].text)
        assertEquals("secret", server["password"].text)
        assertEquals("true", proxy["mux"]["enabled"].text)
    }

    @Test
    fun linkThatCannotBeReadGivesNull() {
        // Each of these fails inside parse itself, before any configuration step.
        assertNull(parse("vmess://not-base64!"))
        assertNull(parse("ss://Zm9vOmJhcg==@5.6.7.8:8388")) // "foo:bar": no such cipher
        assertNull(parse("https://example.com"))
    }
}
