/*
 * Quality reports: when a batch is due, how the buffer is trimmed, and one batch of 40 samples
 * posted to the backend replacement; and the pinned HTTP client reaching that backend by a name
 * only the pin resolves.
 */
package app.ghostly.core.telemetry

import app.ghostly.core.vpn.PinnedEngine
import app.ghostly.stubs.Backend
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QualityReportsTest {
    @Test
    fun dueAtFortyOrAfterTenMinutes() {
        // Reading the arguments as sample count, last send time and now: forty samples are due at
        // once even with no time passed, while thirty-nine one millisecond short of EVERY_MS are
        // not.
        assertTrue(QualityReports.due(40, 5_000, 5_000))
        assertFalse(QualityReports.due(39, 0, QualityReports.EVERY_MS - 1))
        // One sample is enough once a full EVERY_MS has passed since the last send.
        assertTrue(QualityReports.due(1, 0, QualityReports.EVERY_MS))
        // An empty buffer is never due, however long ago the last send was.
        assertFalse(QualityReports.due(0, 0, 10 * QualityReports.EVERY_MS))
    }

    @Test
    fun trimDropsTheOldest() {
        // Five entries over the cap of 300.
        val list = (1..305).toMutableList()
        QualityReports.trim(list, 300)
        // trim works in place and drops from the front, so 1..5 go and 6..305 stay.
        assertEquals((6..305).toList(), list)
        // A cap above the size leaves the list untouched.
        QualityReports.trim(list, 400)
        assertEquals(300, list.size)
    }

    @Test
    fun fortySamplesArePostedAsOneBatch() = Backend().start().use { backend ->
        System.setProperty("ghostly.cabinet", backend.baseUrl)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            var on = false
            // The consent lambda is read on each record call, so flipping `on` later takes effect
            // from the next sample.
            val reports = QualityReports(scope, "1.2.3", "Linux", { on }, System::currentTimeMillis)
            // Recorded while consent is off, so it is never buffered and does not count toward the
            // forty.
            reports.record("connect", "dropped.example", "vless", 10, "wifi", "xray")
            on = true
            reports.record("connect", "s".repeat(100), "p".repeat(30), 90_000, "wifi", "xray", "m", "b")
            reports.record("connect", "down.example", "vless", -5, "wifi", "xray")
            // 1 long + 1 negative + 38 = 40 samples, which makes the batch due and posts it from
            // the scope.
            repeat(38) { reports.record("connect", "h$it.example", "vless", 120, "mobile", "xray") }
            val deadline = System.currentTimeMillis() + 15_000
            // The post happens asynchronously on the scope, so poll the backend for up to 15 s.
            while (backend.telemetry.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // single also fails if the forty were split over two posts.
            val batch = backend.telemetry.single()
            assertEquals(listOf("1", "1.2.3", "Linux", "xray"), listOf("v", "app", "os", "core").map { batch[it]!!.jsonPrimitive.content })
            val events = batch["events"]!!.jsonArray.map { it.jsonObject }
            assertEquals(40, events.size)
            assertFalse(events.any { it.str("s") == "dropped.example" })
            val long = events.single { it.str("s")!!.startsWith("s") }
            // Site is cut to 80 chars and protocol to 24, 90 000 ms is capped at 60000 and still
            // counts as ok, and the two extra arguments pass through as m and b.
            assertEquals(listOf("s".repeat(80), "p".repeat(24), "60000", "true", "m", "b"), listOf("s", "p", "ms", "ok", "m", "b").map { long.str(it) })
            val down = events.single { it.str("s") == "down.example" }
            // A negative time becomes 0 and marks the sample as failed.
            assertEquals("0" to "false", down.str("ms") to down.str("ok"))
        } finally {
            // Cancel the reporter's scope and clear the property so later tests neither keep
            // posting nor aim at a closed backend.
            scope.cancel()
            System.clearProperty("ghostly.cabinet")
        }
    }

    @Test
    fun pinnedClientReachesTheBackendByItsPinnedName() = Backend().start().use { backend ->
        val client = PinnedEngine.client("cabinet.test", "127.0.0.1") { expectSuccess = false }
        client.use {
            // The upper-case host still matches the pinned name, so the lookup ignores case.
            val resp = runBlocking { it.get("http://CABINET.test:${backend.port}/api/web/app/state") }
            assertEquals(200, resp.status.value)
            assertTrue(runBlocking { resp.bodyAsText() }.contains("\"ok\":true"))
        }
    }

    /**
     * Primitive content gives numbers and booleans as text, which is why the assertions compare
     * "60000" and "true"; a missing key gives null.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content
}
