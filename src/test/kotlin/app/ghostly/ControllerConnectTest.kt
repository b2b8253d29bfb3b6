/*
 * The controller's connection against the backend replacement in-process: its subscription feed
 * imported as the app imports it (one server on an open loopback port, the others on a closed
 * one), the VPN core stand-in behind a recorder of the configs it is handed, and the quality
 * samples posted to the replacement's intake.
 */
package app.ghostly

import app.ghostly.core.GhostlyController
import app.ghostly.core.model.AppSettings
import app.ghostly.core.store.FileStore
import app.ghostly.core.telemetry.QualityReports
import app.ghostly.core.vpn.VpnCore
import app.ghostly.core.vpn.VpnState
import app.ghostly.stubs.Backend
import app.ghostly.stubs.CoreStandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ControllerConnectTest {
    @get:Rule val tmp = TemporaryFolder()
    private val scope = CoroutineScope(SupervisorJob())
    private val backend = Backend().start()

    @After fun stop() {
        scope.cancel()
        backend.close()
        System.clearProperty("ghostly.cabinet")
    }

    /** The stand-in, noting each config it is handed. */
    private class Recorder(private val inner: VpnCore = CoreStandIn()) : VpnCore {
        val configs = mutableListOf<JsonObject>()
        override suspend fun start(config: JsonObject) { configs += config; inner.start(config) }
        override suspend fun stop() = inner.stop()
    }

    /** A controller over the temp folder with the feed of a new subscription imported. */
    private suspend fun imported(core: VpnCore, settings: AppSettings = AppSettings()): GhostlyController {
        FileStore(tmp.root).save("settings.json", AppSettings.serializer(), settings)
        val c = desktopController(scope, tmp.root, core)
        c.importSub("${backend.baseUrl}/sub/${backend.addSubscription(null).id}")
        withTimeout(10_000) { c.profiles.first { it.isNotEmpty() } }
        return c
    }

    private fun JsonObject.list(key: String) = getValue(key).jsonArray.map { it.jsonObject }
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    @Test
    fun connectsToTheOpenPortFailsOnTheClosedOneAndDisconnects() = runBlocking {
        val core = Recorder()
        val c = imported(core)
        val (open, closed) = c.extraProxyServers()
        assertEquals(listOf("vless" to backend.proxyPort, "trojan"), listOf(open.protocol to open.port, closed.protocol))
        c.addExtraProxy()
        val proxy = c.settings.value.extraProxies.single()

        c.select(open.id)
        c.connect()
        assertTrue(c.state.value is VpnState.Connected)
        val config = core.configs.single()
        val inbound = config.list("inbounds").single { it.text("tag") == "extra-${proxy.id}-in" }
        assertEquals(proxy.port.toString(), inbound.text("port"))
        val outbounds = config.list("outbounds")
        assertEquals(listOf("proxy", "extra-${proxy.id}", "direct"), outbounds.map { it.text("tag") })
        // The loopback address is no name, so nothing is pinned and the address stays as fed.
        val endpoint = outbounds[0].getValue("settings").jsonObject.list("vnext").single()
        assertEquals("127.0.0.1" to backend.proxyPort.toString(), endpoint.text("address") to endpoint.text("port"))
        val rule = config.getValue("routing").jsonObject.list("rules").single()
        assertEquals("extra-${proxy.id}", rule.text("outboundTag"))

        // Another server while connected: the controller reconnects, to a closed port.
        c.select(closed.id)
        val failed = withTimeout(10_000) { c.state.first { it is VpnState.Failed } } as VpnState.Failed
        assertTrue(failed.retryable && failed.message.isNotBlank())
        assertEquals(2, core.configs.size)
        c.disconnect()
        assertEquals(VpnState.Idle, c.state.value)
    }

    @Test
    fun connectOutcomesArePostedToTheBackend() = runBlocking {
        System.setProperty("ghostly.cabinet", backend.baseUrl)
        val c = imported(CoreStandIn(), AppSettings(qualityReports = true))
        val closed = c.extraProxyServers()[1]
        c.select(closed.id)
        repeat(QualityReports.BATCH) { c.connect() }
        val batch = withTimeout(10_000) { while (backend.telemetry.isEmpty()) delay(50); backend.telemetry.single() }
        val events = (batch.getValue("events") as JsonArray).map { it.jsonObject }
        assertEquals(QualityReports.BATCH, events.size)
        val e = events.first()
        assertEquals(listOf("connect", "127.0.0.1", "trojan", "false", "ethernet"), listOf("t", "s", "p", "ok", "net").map { e.text(it) })
    }
}
