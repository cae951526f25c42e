/*
 * Checks ConfigBuilder.build and endpoint. Each share-link scheme must become the first outbound
 * with the matching protocol, and endpoint must extract its host and port. The TUN, IP type and
 * DNS capture arguments shape the inbounds, the second outbound's domain strategy and the dns
 * section.
 */
package llc.itdev.incy.core

import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class ConfigBuilderTest {
    /**
     * The VMess payload carries the port as the string "8443", while endpoint must return it as
     * the Int 8443.
     */
    private val vmess = "vmess://" + Base64.getEncoder().encodeToString("""{"add":"vm.example","port":"8443","id":"uuid","net":"ws","path":"/p","tls":"tls"}""".toByteArray())

    @Test
    fun eachLinkSchemeBecomesTheProxyOutbound() {
        // Both Shadowsocks forms are covered: only method:password encoded before @host:port, and
        // the whole method:password@host:port encoded.
        val links = mapOf(
            "vless://uuid@vl.example:443?security=reality&sni=s.example&pbk=key#Name With Space" to Triple("vless", "vl.example", 443),
            vmess to Triple("vmess", "vm.example", 8443),
            "trojan://pw@tr.example:8443?type=grpc&serviceName=svc#T" to Triple("trojan", "tr.example", 8443),
            "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:pw".toByteArray()) + "@ss.example:8388#S" to Triple("shadowsocks", "ss.example", 8388),
            "ss://" + Base64.getEncoder().encodeToString("aes-256-gcm:pw@old.example:8389".toByteArray()) to Triple("shadowsocks", "old.example", 8389),
        )
        for ((link, expected) in links) {
            // A comment line precedes the link, so build must find the link on the second line.
            val proxy = JSONObject(ConfigBuilder.build("# comment\n$link", false, "auto", false)).getJSONArray("outbounds").getJSONObject(0)
            // The link is the assertion message, so a failure names the case that broke.
            assertEquals(link, expected.first, proxy.getString("protocol"))
            assertEquals(link, expected.second to expected.third, ConfigBuilder.endpoint(link))
        }
    }

    @Test
    fun modeDnsAndIpTypeShapeTheConfiguration() {
        val link = "trojan://pw@tr.example:443"
        val proxyMode = JSONObject(ConfigBuilder.build(link, false, "ipv4", true))
        // Without TUN, two inbounds are expected on these ports, and ipv4 gives UseIPv4 in the
        // second outbound.
        assertEquals(listOf(10808, 10809), List(2) { proxyMode.getJSONArray("inbounds").getJSONObject(it).getInt("port") })
        assertEquals("UseIPv4", proxyMode.getJSONArray("outbounds").getJSONObject(1).getJSONObject("settings").getString("domainStrategy"))
        // With TUN, the first inbound is tun, and with DNS capture off there is no dns section.
        val tun = JSONObject(ConfigBuilder.build(link, true, "ipv6", false))
        assertEquals("tun", tun.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        assertFalse(tun.has("dns"))
        // JSON content is the configuration as it is.
        assertEquals(JSONObject("""{"outbounds":[]}""").toString(), ConfigBuilder.build("""{"outbounds":[]}""", true, "auto", true))
        // Text with no recognisable link yields a null endpoint.
        assertNull(ConfigBuilder.endpoint("no link here"))
    }
}
