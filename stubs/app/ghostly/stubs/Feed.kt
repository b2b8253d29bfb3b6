/*
 * Stand-in for the Ghostly web backend: the servers of its subscription feed and the one proxy
 * server behind them. Every subscription lists the same three servers on 127.0.0.1 with its own
 * credentials; the first one points at a loopback port of this stand-in that accepts TCP
 * connections and holds them open until the peer closes (it speaks no proxy protocol and forwards
 * nothing); the other two point at a port where nothing listens.
 */
package app.ghostly.stubs

import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import java.net.URLEncoder
import java.util.Base64

/** The feed's servers and the listener that stands for the proxy server. */
internal class Feed : Closeable {
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val held = java.util.concurrent.ConcurrentHashMap.newKeySet<java.net.Socket>()

    /** The open port: connections are accepted and held. */
    val proxyPort: Int get() = proxy.localPort

    /** A port that was free a moment ago, so connections to it are refused. */
    val closedPort: Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /** Starts holding connections on [proxyPort]. */
    fun start() {
        daemon("proxy-accept") {
            while (!proxy.isClosed) {
                val s = try { proxy.accept() } catch (_: SocketException) { break }
                held += s
                daemon("proxy-hold") { s.use { runCatching { while (it.getInputStream().read() >= 0) Unit } }; held -= s }
            }
        }
    }

    /** Stops listening and drops the held connections. */
    override fun close() {
        proxy.close()
        held.forEach { runCatching { it.close() } }
    }

    /** The share links of [sub], one per server. */
    fun links(sub: WebSub): List<String> {
        val ss = Base64.getEncoder().encodeToString("chacha20-ietf-poly1305:${sub.secret}".toByteArray())
        return listOf(
            "vless://${sub.uuid}@127.0.0.1:$proxyPort?type=tcp&security=none#${name("🇩🇪 Германия")}",
            "trojan://${sub.secret}@127.0.0.1:$closedPort?security=tls&sni=localhost#${name("🇳🇱 Нидерланды")}",
            "ss://$ss@127.0.0.1:$closedPort#${name("🇫🇮 Финляндия")}",
        )
    }

    /** The feed body: the links joined by newlines, in Base64. */
    fun body(sub: WebSub): String = Base64.getEncoder().encodeToString(links(sub).joinToString("\n").toByteArray())

    private fun name(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
}
