/*
 * Builds Xray config JSON from the app's model: one server's proxy outbound (vless with
 * settings.vnext and one user, trojan and shadowsocks with settings.servers, and the
 * streamSettings with the network, the security and their tlsSettings / realitySettings and
 * ws / grpc / httpupgrade / xhttp blocks, in the keys ServerAddressPin and connectionKind read),
 * and the whole tunnel config: local SOCKS and HTTP inbounds, one inbound per ready extra proxy
 * routed to that proxy's own outbound, the main outbound "proxy" and "direct".
 */
package app.ghostly.core.xray

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.model.Server
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Сборка конфигурации Xray. */
object XrayConfigBuilder {

    /**
     * The tunnel config for [server] under [settings] (already normalized by tunnelSettings()):
     * the log, SOCKS and HTTP inbounds on 127.0.0.1 (with the account when proxyAuth is on), one
     * inbound per ready extra proxy routed to its own outbound, the main outbound "proxy" and
     * "direct". Null when [server] has no outbound here.
     */
    fun build(settings: AppSettings, server: Server): JsonObject? {
        val main = proxyOutbound(server) ?: return null
        val extras = settings.extraProxies.filter { it.ready }
        return buildJsonObject {
            putJsonObject("log") { put("loglevel", "warning") }
            putJsonArray("inbounds") {
                add(inbound("socks", ExtraProxyType.SOCKS, settings.socksPort, settings.proxyAuth, settings.proxyUser, settings.proxyPass))
                add(inbound("http", ExtraProxyType.HTTP, settings.httpPort, settings.proxyAuth, settings.proxyUser, settings.proxyPass))
                extras.forEach { add(inbound("extra-${it.id}-in", it.type, it.port, it.auth, it.user, it.pass)) }
            }
            putJsonArray("outbounds") {
                add(main)
                extras.forEach { p -> p.outbound?.let { add(JsonObject(it + ("tag" to JsonPrimitive("extra-${p.id}")))) } }
                addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
            }
            putJsonObject("routing") {
                putJsonArray("rules") {
                    extras.forEach { p ->
                        addJsonObject {
                            put("type", "field")
                            putJsonArray("inboundTag") { add("extra-${p.id}-in") }
                            put("outboundTag", "extra-${p.id}")
                        }
                    }
                }
            }
        }
    }

    /** A local inbound of [type] on 127.0.0.1:[port], with the account [user]/[pass] when [auth]. */
    private fun inbound(tag: String, type: ExtraProxyType, port: Int, auth: Boolean, user: String, pass: String) = buildJsonObject {
        put("tag", tag)
        put("listen", "127.0.0.1")
        put("port", port)
        put("protocol", if (type == ExtraProxyType.SOCKS) "socks" else "http")
        putJsonObject("settings") {
            if (type == ExtraProxyType.SOCKS) { put("auth", if (auth) "password" else "noauth"); put("udp", true) }
            if (auth) putJsonArray("accounts") { addJsonObject { put("user", user); put("pass", pass) } }
        }
    }

    /**
     * The Xray outbound (tag "proxy") that connects to [server], or null for a protocol Xray is not
     * given here or a server without a host.
     */
    fun proxyOutbound(server: Server): JsonObject? {
        val host = server.host?.takeIf { it.isNotBlank() } ?: return null
        val protocol = server.protocol.lowercase()
        val endpoint = when (protocol) {
            "vless" -> buildJsonObject {
                put("vnext", buildJsonArray {
                    add(buildJsonObject {
                        put("address", host)
                        put("port", server.port)
                        put("users", buildJsonArray {
                            add(buildJsonObject {
                                put("id", server.secret)
                                put("encryption", "none")
                                server.flow?.takeIf { it.isNotBlank() }?.let { put("flow", it) }
                            })
                        })
                    })
                })
            }
            "trojan", "shadowsocks" -> buildJsonObject {
                put("servers", buildJsonArray {
                    add(buildJsonObject {
                        put("address", host)
                        put("port", server.port)
                        put("password", server.secret)
                        if (protocol == "shadowsocks") put("method", server.method ?: "chacha20-ietf-poly1305")
                    })
                })
            }
            else -> return null
        }
        return buildJsonObject {
            put("tag", "proxy")
            put("protocol", protocol)
            put("settings", endpoint)
            put("streamSettings", streamSettings(server))
        }
    }

    private fun streamSettings(server: Server): JsonObject = buildJsonObject {
        val network = server.transport?.lowercase()?.takeIf { it.isNotBlank() } ?: "tcp"
        val security = server.security?.lowercase()?.takeIf { it.isNotBlank() } ?: "none"
        put("network", network)
        put("security", security)
        when (security) {
            "tls" -> putJsonObject("tlsSettings") {
                putIfSet("serverName", server.serverName)
                putIfSet("fingerprint", server.fingerprint)
            }
            "reality" -> putJsonObject("realitySettings") {
                putIfSet("serverName", server.serverName)
                putIfSet("fingerprint", server.fingerprint ?: "chrome")
                putIfSet("publicKey", server.publicKey)
                putIfSet("shortId", server.shortId)
            }
        }
        when (network) {
            "ws", "httpupgrade", "xhttp" -> putJsonObject("${network}Settings") {
                putIfSet("path", server.path)
                putIfSet("host", server.hostHeader)
            }
            "grpc" -> putJsonObject("grpcSettings") { putIfSet("serviceName", server.path) }
        }
    }

    private fun JsonObjectBuilder.putIfSet(key: String, value: String?) {
        value?.takeIf { it.isNotBlank() }?.let { put(key, it) }
    }
}
