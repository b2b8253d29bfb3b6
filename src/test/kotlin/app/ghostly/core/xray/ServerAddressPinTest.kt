/*
 * Pinning a config's proxy server names to IPs while the TLS name and the HTTP Host keep the
 * domain.
 */
package app.ghostly.core.xray

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ServerAddressPinTest {
    /**
     * Eight outbounds: five carry domain names a to e, then an IP literal, localhost, a freedom
     * outbound and a bare string, none of which yields a name.
     */
    private val config = Json.parseToJsonElement(
        """{"log":{},"outbounds":[
        {"protocol":"vless","settings":{"vnext":[{"address":"a.example"}]},
         "streamSettings":{"network":"ws","security":"tls","wsSettings":{"headers":{"HOST":"front.example"}}}},
        {"protocol":"trojan","settings":{"servers":[{"address":"b.example"},{"address":"c.example"}]},
         "streamSettings":{"network":"httpupgrade","security":"tls","tlsSettings":{"serverName":"sni.example"}}},
        {"protocol":"vless","settings":{"vnext":[{"address":"d.example"}]},"streamSettings":{"network":"xhttp"}},
        {"protocol":"vless","settings":{"vnext":[{"address":"e.example"}]},"streamSettings":{"network":"ws"}},
        {"protocol":"shadowsocks","settings":{"address":"1.2.3.4"}},
        {"protocol":"vless","settings":{"vnext":[{"address":"localhost"}]}},
        {"protocol":"freedom","settings":{"address":"direct.example"}},
        "x"]}""",
    ).jsonObject

    /**
     * Walks the keys through nested objects and gives null if a step is not an object or the end
     * is not a primitive.
     */
    private fun JsonObject.at(vararg path: String): String? =
        path.fold(this as Any?) { o, k -> (o as? JsonObject)?.get(k) }?.let { (it as? JsonPrimitive)?.content }

    @Test
    fun namesAreTheProxyDomains() {
        assertEquals(setOf("a.example", "b.example", "c.example", "d.example", "e.example"), ServerAddressPin.names(config))
    }

    @Test
    fun applyPinsAddressesAndKeepsTheName() {
        // With nothing to pin, apply returns the very same object, not a copy.
        assertSame(config, ServerAddressPin.apply(config, emptyMap()))
        val ips = mapOf("a.example" to "10.0.0.1", "b.example" to "10.0.0.2", "c.example" to "10.0.0.3", "d.example" to "10.0.0.4", "e.example" to "10.0.0.5")
        val out = ServerAddressPin.apply(config, ips)
        val obs = out["outbounds"]!!.jsonArray
        // Top-level keys other than outbounds pass through untouched.
        assertEquals(config["log"], out["log"])
        // The string entry is kept, so the count stays at eight.
        assertEquals(8, obs.size)

        val ws = obs[0].jsonObject
        assertEquals("10.0.0.1", ws["settings"]!!.jsonObject["vnext"]!!.jsonArray[0].jsonObject.at("address"))
        // A TLS outbound without a serverName gets its old domain, so the handshake keeps the name
        // after the address becomes an IP.
        assertEquals("a.example", ws.at("streamSettings", "tlsSettings", "serverName"))
        // The Host header is kept, so no ws host is added.
        assertEquals(null, ws.at("streamSettings", "wsSettings", "host"))
        assertEquals("front.example", ws.at("streamSettings", "wsSettings", "headers", "HOST"))

        val trojan = obs[1].jsonObject
        // Each server of a multi-server list is pinned on its own.
        assertEquals(listOf("10.0.0.2", "10.0.0.3"), trojan["settings"]!!.jsonObject["servers"]!!.jsonArray.map { it.jsonObject.at("address") })
        assertEquals("sni.example", trojan.at("streamSettings", "tlsSettings", "serverName"))
        // An existing serverName is kept, and the httpupgrade host takes the first server's
        // domain, b.example.
        assertEquals("b.example", trojan.at("streamSettings", "httpupgradeSettings", "host"))

        assertEquals("d.example", obs[2].jsonObject.at("streamSettings", "xhttpSettings", "host"))
        // Without TLS security xhttp only gets a host, no serverName.
        assertEquals(null, obs[2].jsonObject.at("streamSettings", "tlsSettings", "serverName"))
        // A ws outbound without a Host header gets the domain as its ws host.
        assertEquals("e.example", obs[3].jsonObject.at("streamSettings", "wsSettings", "host"))
        // The remaining outbounds, with no domain to pin, come back equal to the input.
        assertEquals(config["outbounds"]!!.jsonArray.drop(4), obs.drop(4))
    }
}
