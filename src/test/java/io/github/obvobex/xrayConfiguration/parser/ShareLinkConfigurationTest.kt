package io.github.obvobex.xrayConfiguration.parser

import free.vpn.proxy.secure.utils.XrayConfigurationBuilder
import free.vpn.proxy.secure.utils.addDnsSettings
import free.vpn.proxy.secure.utils.addMux
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test

class ShareLinkConfigurationTest {

    /** The steps of SingBoxWrapper.start(uri) that build the JSON (host lookup left out). */
    private fun build(uri: String, direct: Boolean = false, mux: Boolean = false): String? =
        parse(uri)?.toConfiguration()
            ?.let { with(XrayConfigurationBuilder) { it.addApplicationParams(direct) } }
            ?.addDnsSettings()
            ?.let { if (mux) it.addMux() else it }
            ?.raw()

    @Test
    fun print() {
        println(build("vmess://eyJ2IjoiMiIsInBzIjoidCIsImFkZCI6InZtLmV4YW1wbGUuY29tIiwicG9ydCI6IjQ0MyIsImlkIjoiMTExMTExMTEtMjIyMi0zMzMzLTQ0NDQtNTU1NTU1NTU1NTU1IiwiYWlkIjoiMCIsInNjeSI6ImF1dG8iLCJuZXQiOiJ3cyIsInRscyI6InRscyIsInNuaSI6InZtLmV4YW1wbGUuY29tIiwicGF0aCI6Ii93cyIsImhvc3QiOiJjZG4uZXhhbXBsZS5jb20ifQ=="))
        println(build("vless://uuid-1@1.2.3.4:443?type=tcp&security=reality&pbk=PBK&fp=chrome&sni=www.example.com&sid=ab12&spx=%2F&flow=xtls-rprx-vision#name", mux = true))
        println(build("trojan://pass@tj.example.com:443?security=tls&type=tcp&sni=tj.example.com&fp=chrome&alpn=h2,http/1.1#t", direct = true))
        println(build("ss://YWVzLTI1Ni1nY206c2VjcmV0@5.6.7.8:8388#ss"))
        println(build("http://x") + " " + build("vmess://!!"))
    }
}
