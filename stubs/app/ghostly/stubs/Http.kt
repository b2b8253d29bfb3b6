/*
 * Stand-in for the Ghostly web backend: its tiny HTTP/1.1 server over java.net.ServerSocket, one
 * daemon thread per connection, persistent connections, Content-Length or chunked request bodies,
 * every answer with a Content-Length. It exists because the client sends a header line with an
 * empty name (": 1"), which the JDK HttpServer refuses with 400; header lines without a name are
 * ignored here. It does no TLS, no pipelining beyond one request after another, no compression and
 * no chunked answers.
 */
package app.ghostly.stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.URLDecoder

/** One parsed request: [path] without the query, header names in lower case, [remote] the client's address. */
internal class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, List<String>>,
    val body: ByteArray,
    val remote: String,
) {
    /** The first value of the header [name] (any case), or null. */
    fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()

    /** Every value of every Cookie header, split at ';' and trimmed. */
    val cookies: List<String>
        get() = headers["cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }.filter { it.isNotEmpty() }
}

/** One answer: the status, the body and its type, and the Set-Cookie value if any. */
internal class HttpResponse(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json; charset=utf-8",
    val setCookie: String? = null,
)

/** Serves [handler] on 127.0.0.1:[port] (0 = a free port) until [close], which also drops the
 *  open connections, so a closed server is unreachable at once. */
internal class TinyHttpServer(port: Int, private val handler: (HttpRequest) -> HttpResponse) : Closeable {
    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val conns = java.util.concurrent.ConcurrentHashMap.newKeySet<Socket>()

    /** The port actually bound. */
    val port: Int get() = server.localPort

    /** Starts the accept loop on a daemon thread. */
    fun start() {
        daemon("http-accept") {
            while (!server.isClosed) {
                val s = try { server.accept() } catch (_: SocketException) { break }
                conns += s
                // accept may still hand over a connection that raced with close: drop it.
                if (closed) { s.close(); break }
                daemon("http-conn") { try { serve(s) } finally { conns -= s } }
            }
        }
    }

    @Volatile private var closed = false

    override fun close() {
        closed = true
        server.close()
        conns.forEach { runCatching { it.close() } }
    }

    private fun serve(s: Socket) = s.use {
        // Longer than the client's keep-alive, so the client always drops an idle connection first.
        s.soTimeout = 60_000
        val input = BufferedInputStream(s.getInputStream())
        val out = s.getOutputStream()
        while (true) {
            val req = try { read(input, out, s.inetAddress.hostAddress) } catch (_: Exception) { null } ?: return
            val resp = try { handler(req) } catch (e: Exception) {
                HttpResponse(500, "{\"error\":\"Ошибка сервера\",\"code\":\"internal\"}".toByteArray())
            }
            val close = req.header("connection").equals("close", true)
            val head = buildString {
                append("HTTP/1.1 ${resp.status} ${reason(resp.status)}\r\n")
                append("Content-Type: ${resp.type}\r\n")
                append("Content-Length: ${resp.body.size}\r\n")
                resp.setCookie?.let { append("Set-Cookie: $it\r\n") }
                append(if (close) "Connection: close\r\n" else "Connection: keep-alive\r\n")
                append("\r\n")
            }
            out.write(head.toByteArray(Charsets.UTF_8))
            out.write(resp.body)
            out.flush()
            if (close) return
        }
    }

    /** Reads one request; null when the peer closed the connection before a request line. */
    private fun read(input: InputStream, out: java.io.OutputStream, remote: String): HttpRequest? {
        var line = readLine(input) ?: return null
        while (line.isEmpty()) line = readLine(input) ?: return null
        val parts = line.split(' ')
        val method = parts[0].uppercase()
        val target = parts.getOrElse(1) { "/" }
        val headers = mutableMapOf<String, MutableList<String>>()
        while (true) {
            val h = readLine(input) ?: return null
            if (h.isEmpty()) break
            val name = h.substringBefore(':', "").trim().lowercase()
            // A header line with an empty name (the client's ": 1") carries nothing for us.
            if (name.isEmpty()) continue
            headers.getOrPut(name) { mutableListOf() }.add(h.substringAfter(':').trim())
        }
        if (headers["expect"]?.firstOrNull().equals("100-continue", true)) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray()); out.flush()
        }
        val body = when {
            headers["transfer-encoding"]?.any { it.contains("chunked", true) } == true -> readChunked(input)
            else -> readExactly(input, headers["content-length"]?.firstOrNull()?.toIntOrNull() ?: 0)
        }
        val path = URLDecoder.decode(target.substringBefore('?'), Charsets.UTF_8)
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        return HttpRequest(method, path, query, headers, body, remote)
    }

    private fun readChunked(input: InputStream): ByteArray {
        val buf = ByteArrayOutputStream()
        while (true) {
            val size = (readLine(input) ?: break).substringBefore(';').trim().toInt(16)
            if (size == 0) {
                while (!readLine(input).isNullOrEmpty()) Unit // trailers
                break
            }
            buf.write(readExactly(input, size))
            readLine(input)
        }
        return buf.toByteArray()
    }

    private fun readExactly(input: InputStream, n: Int): ByteArray {
        val b = input.readNBytes(n)
        if (b.size < n) throw java.io.EOFException()
        return b
    }

    /** One line without its CRLF, as UTF-8; null at the end of the stream. */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            if (c < 0) return if (buf.size() == 0) null else buf.toString(Charsets.UTF_8)
            if (c == '\n'.code) break
            buf.write(c)
        }
        return buf.toString(Charsets.UTF_8).removeSuffix("\r")
    }

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 402 -> "Payment Required"
        403 -> "Forbidden"; 404 -> "Not Found"; 409 -> "Conflict"; else -> "Status"
    }
}

/** Runs [block] on a new daemon thread. */
internal fun daemon(name: String, block: () -> Unit): Thread =
    Thread(block, name).apply { isDaemon = true; start() }
