/*
 * Collects connection-outcome samples in a mutex-guarded buffer and posts them as JSON batches on
 * the supplied scope. Each record call launches a coroutine that appends a truncated, clamped
 * event, trims the buffer to the newest entries, and decides under the lock whether a send is due.
 * The `sending` flag keeps at most one batch in flight. The send runs outside the lock on the IO
 * dispatcher, and the lock is then retaken to clear the flag, stamp the send time and drop the
 * sent events only on success.
 */
package app.ghostly.core.telemetry

import app.ghostly.core.jsonX
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Sends anonymous connection-outcome samples to the `/api/web/app/q` endpoint,
 * trying each host in turn until one accepts the batch.
 *
 * Samples are buffered and flushed in batches. Server hosts and protocol
 * names are truncated before they are stored.
 */
class QualityReports(
    private val scope: CoroutineScope,
    private val appVersion: String,
    private val os: String,
    private val enabled: () -> Boolean,
    private val now: () -> Long,
) {
    /**
     * Guards buffer, sending and lastSentAt; every read and write of them happens inside withLock.
     */
    private val gate = Mutex()
    private val buffer = mutableListOf<QualityEvent>()
    /**
     * While true, new samples are still buffered but no second send starts.
     */
    private var sending = false
    private var lastSentAt = now()

    /** Append an outcome sample and maybe flush. Background + cheap; never throws. */
    fun record(
        kind: String,
        server: String,
        protocol: String,
        ms: Long,
        net: String,
        core: String,
        method: String? = null,
        block: String? = null,
    ) {
        // Checked on the caller's thread, so a disabled sample is dropped before any coroutine is
        // launched.
        if (!enabled()) return
        // Captured before launching, so the event time, the due check and the later lastSentAt all
        // use the call time.
        val at = now()
        scope.launch {
            val batch = gate.withLock {
                // ok comes only from ms > 0: ms = -5 gives ok false and ms 0, and ms = 90_000
                // gives ms 60_000.
                buffer.add(
                    QualityEvent(
                        t = kind,
                        s = server.take(80),
                        p = protocol.take(24),
                        ok = ms > 0,
                        // Clamp the handshake time to 0..60s.
                        ms = ms.coerceIn(0, 60_000),
                        net = net,
                        at = at / 1000,
                        m = method,
                        b = block,
                    )
                )
                // Drops the oldest samples first.
                trim(buffer, MAX_KEPT)
                // Leaving the launched coroutine from inside withLock still releases the lock.
                if (sending || !QualityReports.due(buffer.size, lastSentAt, at)) return@launch
                sending = true
                // toList takes a snapshot, so samples added during the send are not part of this
                // batch.
                QualityBatch(
                    app = appVersion,
                    os = os,
                    core = core,
                    events = buffer.toList(),
                )
            }
            // Cancellation is rethrown; any other failure counts as an unsent batch.
            val ok = runCatching { send(batch) }.getOrElse {
                if (it is CancellationException) throw it
                false
            }
            gate.withLock {
                sending = false
                // Stamped even after a failure, so a retry waits a full interval unless the buffer
                // reaches BATCH.
                lastSentAt = at
                // A failed batch stays buffered and is sent again with the next batch.
                if (ok) buffer.removeAll(batch.events.toSet())
            }
        }
    }

    private suspend fun send(batch: QualityBatch): Boolean = withContext(Dispatchers.IO) {
        val body = jsonX.encodeToString(QualityBatch.serializer(), batch)
        // The second host is tried only if the first throws or answers with a non-2xx status.
        for (base in System.getProperty("ghostly.cabinet")?.let(::listOf) ?: listOf("https://primary.example", "https://backup.example")) {
            val ok = runCatching {
                client.post {
                    url("$base$PATH")
                    header("User-Agent", "ClientApp/$appVersion ($os)")
                    header("X-GV", "1")
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }.status.isSuccess()
            }.getOrElse {
                if (it is CancellationException) throw it
                false
            }
            if (ok) return@withContext true
        }
        false
    }

    private val client: HttpClient by lazy {
        HttpClient {
            install(HttpTimeout) {
                requestTimeoutMillis = 15_000; connectTimeoutMillis = 8_000; socketTimeoutMillis = 15_000
            }
            // Non-2xx responses are returned instead of thrown, and a 3xx is not followed, so it
            // counts as a failure.
            expectSuccess = false
            followRedirects = false
        }
    }

    companion object {
        const val PATH = "/api/web/app/q"
        const val BATCH = 40          // flush when this many samples buffered
        const val EVERY_MS = 10 * 60_000L // …or when this long since the last send
        const val MAX_KEPT = 300

        fun <T> trim(list: MutableList<T>, max: Int) {
            // With size 305 and max 300, indices 0..4 are cleared.
            if (list.size > max) list.subList(0, list.size - max).clear()
        }

        /**
         * A size of 40 is due at once, and a size of 5 is due after 10 minutes; an empty buffer is
         * never due.
         */
        fun due(size: Int, lastSentAt: Long, now: Long): Boolean =
            size >= BATCH || (size > 0 && now - lastSentAt >= EVERY_MS)
    }
}
