/*
 * Stand-in for the Xray core, which is a host program the app would run. It takes the tunnel
 * config the controller built and only opens a TCP connection to the first proxy outbound's
 * address and port: a connection within 3 s counts as the tunnel being up, a refusal or a timeout
 * is the error the controller shows. It holds the connection while "running" and closes it on
 * stop. It speaks no proxy protocol, opens no local inbound and carries no traffic.
 */
package app.ghostly.stubs

import app.ghostly.core.vpn.VpnCore
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** The VPN core stand-in: a TCP connection to the main proxy server. */
class CoreStandIn : VpnCore {
    @Volatile private var socket: Socket? = null

    override suspend fun start(config: JsonObject) {
        stop()
        val outbound = (config["outbounds"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            .firstOrNull { (it["protocol"] as? JsonPrimitive)?.contentOrNull !in SKIP }
            ?: throw IllegalStateException("В конфигурации нет сервера")
        val settings = outbound["settings"] as? JsonObject
        val server = ((settings?.get("vnext") ?: settings?.get("servers")) as? JsonArray)?.firstOrNull() as? JsonObject
        val host = (server?.get("address") as? JsonPrimitive)?.contentOrNull
        val port = (server?.get("port") as? JsonPrimitive)?.intOrNull
        if (host == null || port == null) throw IllegalStateException("В конфигурации нет адреса сервера")
        socket = withContext(Dispatchers.IO) {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(host, port), TIMEOUT_MS)
                s
            } catch (e: Exception) {
                s.close()
                throw when (e) {
                    is SocketTimeoutException -> IllegalStateException("Сервер $host:$port не отвечает", e)
                    is ConnectException -> IllegalStateException("Сервер $host:$port отказал в подключении", e)
                    else -> IllegalStateException("Не удалось подключиться к $host:$port: ${e.message}", e)
                }
            }
        }
    }

    override suspend fun stop() {
        socket?.close()
        socket = null
    }

    private companion object {
        val SKIP = setOf("freedom", "blackhole", "dns")
        const val TIMEOUT_MS = 3_000
    }
}
