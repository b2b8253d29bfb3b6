/*
 * Reads a subscription feed: a Base64 body (or plain text) of share links, one per line, and turns
 * each vless://, trojan:// and ss:// link into a Server. Links of other schemes and broken lines
 * are skipped. A server's id is a hash of its link, so it stays the same across refreshes.
 */
package app.ghostly.core.sub

import app.ghostly.core.account.Sha256
import app.ghostly.core.model.Server
import java.net.URLDecoder
import java.util.Base64

/** Ссылки на серверы из подписки. */
object ShareLinks {

    /** The servers of the feed [body]. */
    fun parseFeed(body: String): List<Server> {
        val text = if ("://" in body) body else runCatching { String(Base64.getMimeDecoder().decode(body.trim())) }.getOrDefault("")
        return text.lines().mapNotNull { parse(it.trim()) }
    }

    /** The server of one share [link], or null when it is not a vless, trojan or ss link. */
    fun parse(link: String): Server? {
        val scheme = link.substringBefore("://", "").lowercase()
        val protocol = when (scheme) {
            "vless", "trojan" -> scheme
            "ss" -> "shadowsocks"
            else -> return null
        }
        val rest = link.substringAfter("://").substringBefore('#')
        val main = rest.substringBefore('?')
        val userInfo = main.substringBeforeLast('@', "")
        val hostPort = main.substringAfterLast('@').substringBefore('/')
        val port = hostPort.substringAfterLast(':').toIntOrNull() ?: return null
        val q = rest.substringAfter('?', "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }
        // ss carries Base64 of method:password; vless and trojan carry the uuid or password itself.
        val secret = if (protocol == "shadowsocks") {
            runCatching { String(Base64.getDecoder().decode(userInfo.replace('-', '+').replace('_', '/'))) }.getOrDefault(decode(userInfo))
        } else decode(userInfo)
        return Server(
            id = Sha256.hex(link).take(16),
            name = decode(link.substringAfter('#', "")),
            protocol = protocol,
            host = hostPort.substringBeforeLast(':').removeSurrounding("[", "]"),
            port = port,
            secret = if (protocol == "shadowsocks") secret.substringAfter(':') else secret,
            method = if (protocol == "shadowsocks") secret.substringBefore(':') else null,
            flow = q["flow"],
            transport = q["type"],
            security = q["security"] ?: if (protocol == "trojan") "tls" else null,
            serverName = q["sni"],
            path = q["path"] ?: q["serviceName"],
            hostHeader = q["host"],
            fingerprint = q["fp"],
            publicKey = q["pbk"],
            shortId = q["sid"],
        )
    }

    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, Charsets.UTF_8) }.getOrDefault(s)
}
