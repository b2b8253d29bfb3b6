/*
 * Builds Xray config JSON from the app's model. For now it builds one server's proxy outbound:
 * vless (settings.vnext with one user), trojan and shadowsocks (settings.servers), and the
 * streamSettings with the network, the security and their tlsSettings / realitySettings and
 * ws / grpc / httpupgrade / xhttp blocks, in the keys ServerAddressPin and connectionKind read.
 */
package app.ghostly.core.xray

import app.ghostly.core.model.Server
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Сборка конфигурации Xray. */
object XrayConfigBuilder {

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
