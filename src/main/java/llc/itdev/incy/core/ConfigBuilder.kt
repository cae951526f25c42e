/*
 * Builds the JSON configuration the core runs from a profile's text. Text starting with '{' is
 * used as a JSON configuration; otherwise the first line containing "://" is parsed as a share
 * link into a proxy outbound. build wraps that outbound with inbounds chosen by the tun flag, a
 * direct and a block outbound, one routing rule and an optional DNS section. endpoint reuses the
 * same parsing to get the first server's address and port. Link parsing depends on the scheme:
 * vmess decodes a base64 JSON body, vless and trojan read URI parts and query parameters, and ss
 * accepts a URI form or an all-base64 legacy form.
 */
package llc.itdev.incy.core

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Turns a profile's content (share links or a JSON configuration) into the core's JSON. */
object ConfigBuilder {
    /**
     * Ports of the SOCKS and HTTP inbounds used when TUN is off; both listen on loopback only.
     */
    const val SOCKS_PORT = 10808
    const val HTTP_PORT = 10809

    /**
     * ipType "ipv4" or "ipv6" sets the direct outbound's domain strategy, and any other value
     * gives AsIs. tun replaces the two local proxy inbounds with one tun inbound. Throws when the
     * text holds neither a JSON object nor a share link, or when the link can't be parsed.
     */
    fun build(content: String, tun: Boolean, ipType: String, captureDns: Boolean): String {
        val text = content.trim()
        // A JSON configuration is passed through with tun, ipType and captureDns ignored; the
        // round trip only reformats it and rejects malformed JSON.
        if (text.startsWith("{")) return JSONObject(text).toString()
        val strategy = when (ipType) {
            "ipv4" -> "UseIPv4"
            "ipv6" -> "UseIPv6"
            else -> "AsIs"
        }
        val inbounds = if (tun) {
            JSONArray().put(JSONObject().put("tag", "tun").put("protocol", "tun").put("settings", JSONObject().put("name", "incy").put("mtu", 1500)))
        } else {
            JSONArray().put(inbound("socks", SOCKS_PORT)).put(inbound("http", HTTP_PORT))
        }
        // The proxy outbound comes first. The only routing rule sends geoip:private addresses to
        // direct, and no rule here refers to block.
        val config = JSONObject()
            .put("inbounds", inbounds)
            .put(
                "outbounds",
                JSONArray()
                    .put(outbound(firstLink(text)).put("tag", "proxy"))
                    .put(JSONObject().put("tag", "direct").put("protocol", "freedom").put("settings", JSONObject().put("domainStrategy", strategy)))
                    .put(JSONObject().put("tag", "block").put("protocol", "blackhole")),
            )
            .put(
                "routing",
                JSONObject().put("domainStrategy", "IPIfNonMatch").put(
                    "rules",
                    JSONArray().put(JSONObject().put("type", "field").put("ip", JSONArray().put("geoip:private")).put("outboundTag", "direct")),
                ),
            )
        // The DNS section lists a DNS-over-HTTPS server and then localhost, and is added only when
        // captureDns is set.
        if (captureDns) {
            config.put("dns", JSONObject().put("servers", JSONArray().put("https://1.1.1.1/dns-query").put("localhost")))
        }
        return config.toString()
    }

    /** The server's host and port, for pings; null when the content names none. */
    fun endpoint(content: String): Pair<String, Int>? = try {
        val text = content.trim()
        // For JSON content the first outbound is taken as the proxy. Links go through the same
        // parser as build, so any parse error also yields null.
        val outbound = if (text.startsWith("{")) JSONObject(text).getJSONArray("outbounds").getJSONObject(0) else outbound(firstLink(text))
        val settings = outbound.getJSONObject("settings")
        // vmess and vless keep the server under vnext, while trojan and shadowsocks keep it under
        // servers; the first entry is used.
        val server = (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
        server.getString("address") to server.getInt("port")
    } catch (e: Exception) {
        null
    }

    /**
     * Lines are trimmed and the first one containing "://" wins, so content holding several links
     * uses only the first.
     */
    private fun firstLink(text: String) =
        text.lines().map { it.trim() }.firstOrNull { "://" in it } ?: throw IllegalArgumentException("This profile holds no share link")

    /**
     * The protocol name also serves as the tag; UDP is enabled on both local inbounds.
     */
    private fun inbound(protocol: String, port: Int) = JSONObject()
        .put("tag", protocol).put("protocol", protocol).put("listen", "127.0.0.1").put("port", port)
        .put("settings", JSONObject().put("udp", true))

    /**
     * Returns an untagged outbound for one link. The '#' fragment is only a display name and is
     * cut off before parsing.
     */
    private fun outbound(link: String): JSONObject {
        val scheme = link.substringBefore("://").lowercase()
        // vmess links carry base64 JSON rather than a URI, so they skip URI parsing.
        if (scheme == "vmess") return vmess(JSONObject(decodeBase64(link.substringAfter("://").substringBefore('#'))))
        val uri = URI(link.substringBefore('#'))
        // IPv6 hosts come bracketed from URI and are stored bare. A null host means the authority
        // didn't parse as host:port; only ss then falls back to the legacy base64 form, and other
        // schemes throw.
        val host = uri.host?.removeSurrounding("[", "]") ?: if (scheme == "ss") return shadowsocksLegacy(link) else throw IllegalArgumentException("No server in $scheme link")
        // Pairs without '=' are dropped and values are URL-decoded. If a key repeats, its last
        // value wins.
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        // For vless this is the user id, for trojan the password, and for ss the credentials.
        val user = uri.userInfo.orEmpty()
        return when (scheme) {
            "vless" -> JSONObject().put("protocol", "vless")
                .put("settings", vnext(host, uri.port, JSONObject().put("id", user).put("encryption", query["encryption"] ?: "none").put("flow", query["flow"] ?: "")))
                .put("streamSettings", stream(query, "none"))
            "trojan" -> JSONObject().put("protocol", "trojan")
                .put("settings", servers(JSONObject().put("address", host).put("port", uri.port).put("password", user)))
                .put("streamSettings", stream(query, "tls"))
            "ss" -> {
                // A colon means plain method:password; otherwise the part is taken as base64 of
                // it.
                val credentials = if (':' in user) user else decodeBase64(user)
                shadowsocks(host, uri.port, credentials)
            }
            else -> throw IllegalArgumentException("Unsupported link: $scheme")
        }
    }

    /**
     * Maps the vmess JSON fields onto the same vnext and stream shapes as vless. A missing port or
     * aid becomes 0, scy defaults to auto, and a missing add or id throws.
     */
    private fun vmess(json: JSONObject) = JSONObject().put("protocol", "vmess")
        .put("settings", vnext(json.getString("add"), json.optInt("port"), JSONObject().put("id", json.getString("id")).put("alterId", json.optInt("aid")).put("security", json.optString("scy", "auto"))))
        .put(
            "streamSettings",
            stream(mapOf("type" to json.optString("net", "tcp"), "security" to json.optString("tls"), "sni" to json.optString("sni"), "path" to json.optString("path"), "host" to json.optString("host")), "none"),
        )

    // ss://base64(method:password@host:port)#name
    private fun shadowsocksLegacy(link: String): JSONObject {
        // The last '@' separates credentials from address, and the last ':' separates host from
        // port. A decoded "m:p@h:8388" gives host h, port 8388 and credentials m:p, and a
        // non-numeric port throws.
        val decoded = decodeBase64(link.substringAfter("://").substringBefore('#'))
        val address = decoded.substringAfterLast('@')
        return shadowsocks(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt(), decoded.substringBeforeLast('@'))
    }

    /**
     * Credentials split at the first ':', so a password may contain colons but the method may not.
     */
    private fun shadowsocks(host: String, port: Int, credentials: String) = JSONObject().put("protocol", "shadowsocks").put(
        "settings",
        servers(JSONObject().put("address", host).put("port", port).put("method", credentials.substringBefore(':')).put("password", credentials.substringAfter(':'))),
    )

    private fun vnext(host: String, port: Int, user: JSONObject) =
        JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user))))

    private fun servers(server: JSONObject) = JSONObject().put("servers", JSONArray().put(server))

    /**
     * An empty or absent type or security falls back to tcp and to the caller's default: none for
     * vless and vmess, tls for trojan. REALITY's fingerprint becomes chrome only when fp is
     * absent, not when it is empty.
     */
    private fun stream(query: Map<String, String>, defaultSecurity: String): JSONObject {
        val network = query["type"]?.takeIf { it.isNotEmpty() } ?: "tcp"
        val security = query["security"]?.takeIf { it.isNotEmpty() } ?: defaultSecurity
        val stream = JSONObject().put("network", network).put("security", security)
        val serverName = query["sni"].orEmpty()
        when (security) {
            "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", serverName))
            "reality" -> stream.put(
                "realitySettings",
                JSONObject().put("serverName", serverName).put("publicKey", query["pbk"].orEmpty()).put("shortId", query["sid"].orEmpty()).put("fingerprint", query["fp"] ?: "chrome"),
            )
        }
        // Only ws and grpc get transport settings; any other network is passed on by name alone.
        when (network) {
            "ws" -> stream.put("wsSettings", JSONObject().put("path", query["path"] ?: "/").put("headers", JSONObject().put("Host", query["host"].orEmpty())))
            "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", query["serviceName"].orEmpty()))
        }
        return stream
    }

    /** Standard or URL-safe base64, with or without padding. */
    internal fun decodeBase64(text: String): String {
        // '-' and '_' become '+' and '/', and padding is stripped and then restored to a multiple
        // of four. A 6-character input becomes (6 + 3) / 4 * 4 = 8 characters with two '='. Bad
        // characters make the decoder throw IllegalArgumentException.
        val clean = text.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        return String(Base64.getDecoder().decode(clean.padEnd((clean.length + 3) / 4 * 4, '=')), Charsets.UTF_8)
    }
}
