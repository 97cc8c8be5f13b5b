// Stand-in for the native free.vpn.proxy.secure.Lib (hidden strings). It holds none of the original
// values: each pN returns the value of key "pN" in stubs/settings/lib.properties (or the system
// property "lib.pN"), "" when unset; "${port}" in a value is the file's "port". Arguments are ignored.
package free.vpn.proxy.secure

import java.io.File
import java.util.Properties

object Lib {
    private val settings by lazy {
        Properties().apply {
            File(System.getProperty("stubs.settings", "stubs/settings"), "lib.properties")
                .takeIf { it.isFile }?.reader()?.use { load(it) }
        }
    }

    private fun v(key: String): String =
        (System.getProperty("lib.$key") ?: settings.getProperty(key, ""))
            .replace("\${port}", settings.getProperty("port", ""))

    fun p0() = v("p0")
    fun p1() = v("p1")
    fun p2(flag: Boolean) = v("p2")
    fun p6() = v("p6")
    fun p7() = v("p7")
    fun p8() = v("p8")
    fun p9() = v("p9")
    fun p12() = v("p12")
    fun p13() = v("p13")
    fun p16() = v("p16")
    fun p17() = v("p17")
    fun p22() = v("p22")
    fun p23() = v("p23")
    fun p24(flag: Boolean) = v("p24")
    fun p26() = v("p26")
    fun p27(flag: Boolean) = v("p27")
    fun p28() = v("p28")
    fun p31() = v("p31")
    fun p32() = v("p32")
    fun p33() = v("p33")
    fun p34(n: Long) = v("p34")
    fun p35(flag: Boolean) = v("p35")
    fun p36(n: Int) = v("p36")
    fun p37(n: Long) = v("p37")
    fun p38(s: String) = v("p38")
    fun p39() = v("p39")
    fun p40(n: Long) = v("p40")
    fun p41(n: Long) = v("p41")
    fun p42(s: String) = v("p42")
    fun p43() = v("p43")
    fun p44(n: Long) = v("p44")
}
