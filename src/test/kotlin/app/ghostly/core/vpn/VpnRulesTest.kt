/*
 * The pure rules of the VPN side: failover ranking, connect feedback, network probing, the quick
 * switch between favorites and the tunnel's normalized settings.
 */
package app.ghostly.core.vpn

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.Ping
import app.ghostly.core.model.Server
import app.ghostly.core.model.SplitMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnRulesTest {
    /**
     * Country markers placed in server names; Failover.country returns them as the country key.
     */
    private val de = "\uD83C\uDDE9\uD83C\uDDEA"
    private val fr = "\uD83C\uDDEB\uD83C\uDDF7"

    @Test
    fun entryAndCountryGiveTheOverlapKeys() {
        // Spaces and brackets are stripped and the address lower-cased.
        assertEquals("2001:db8::1", Failover.entry(Server("a", host = " [2001:DB8::1] ")))
        assertNull(Failover.entry(Server("a", host = "  ")))
        // The marker is found even after a leading character.
        assertEquals(de, Failover.country(Server("a", name = "x$de Berlin")))
        // The first half of de's escape followed by a letter is not a marker, so null.
        assertNull(Failover.country(Server("a", name = "\uD83C\uDDE9x")))
        assertNull(Failover.country(Server("a", name = "ab")))
    }

    @Test
    fun activeKeepsPenaltiesInsideTheWindowOnly() {
        val now = 1_000_000L
        // The window is exclusive at its start: edge, exactly PENALTY_MS old, is dropped, while
        // last, one ms newer, stays; a timestamp after now is dropped as well.
        val p = mapOf("fresh" to now, "edge" to now - Failover.PENALTY_MS, "last" to now - Failover.PENALTY_MS + 1, "future" to now + 1)
        assertEquals(setOf("fresh", "last"), Failover.active(p, now).keys)
    }

    @Test
    fun rankOrdersByPriorityOverlapHealthAndLatency() {
        val now = 200_000L
        val failed = Server("f", name = "$de f", host = "h1")
        val list = listOf(
            failed,
            Server("pen", name = "$fr p", host = "h2"),
            Server("auto", isAuto = true),
            Server("both", name = "$fr b", host = "H1"),
            Server("flag", name = "$de g", host = "h3"),
            Server("down", host = "h4"),
            Server("stale", host = "h5"),
            Server("none", host = "h6"),
            Server("slow", host = "h7"),
            Server("fast", host = "h8"),
            Server("first", name = "$de s", host = "h1", autoPriority = -1),
        )
        val pings = mapOf(
            "down" to Ping(0, 150_000), "stale" to Ping(50, 0),
            "slow" to Ping(300, 150_000), "fast" to Ping(100, 150_000),
        )
        // Reading Ping as latency and measure time: the failed server, the penalised pen and the
        // auto entry are left out altogether rather than sorted last.
        val ranked = Failover.rank(list, failed, pings, mapOf("pen" to now - 1), now)
        // first leads despite sharing host h1 and de with the failed server, so autoPriority beats
        // overlap; among the clean ones, fast (100) precedes slow (300), then stale (50 but
        // measured at 0), then none without a ping, then down at 0; flag sharing only the country
        // ranks above both, which shares the host (matched case-insensitively).
        assertEquals(listOf("first", "fast", "slow", "stale", "none", "down", "flag", "both"), ranked.map { it.id })
    }

    @Test
    fun feedbackFollowsTheDeviceState() {
        val shown = FeedbackEnv(screenOn = true, locked = false, appShown = true, ringer = Ringer.NORMAL, dnd = false)
        // With no device state only the requested vibration comes through; the third argument,
        // sound, is off here.
        assertEquals(Feedback(vibrate = true, sound = false), FeedbackPolicy.decide(false, true, false, null))
        assertEquals(Feedback(true, true), FeedbackPolicy.decide(false, true, true, shown))
        // Without a user tap a locked screen or DND silences everything.
        assertEquals(Feedback.NONE, FeedbackPolicy.decide(false, true, true, shown.copy(locked = true)))
        assertEquals(Feedback.NONE, FeedbackPolicy.decide(false, true, true, shown.copy(dnd = true)))
        // A user tap skips the early exits: DND only mutes, a silent ringer also stills vibration.
        assertEquals(Feedback(true, false), FeedbackPolicy.decide(true, true, true, shown.copy(screenOn = false, dnd = true)))
        assertEquals(Feedback.NONE, FeedbackPolicy.decide(true, true, true, shown.copy(ringer = Ringer.SILENT)))
        // A vibrate ringer keeps vibration and drops sound even without a tap.
        assertEquals(Feedback(true, false), FeedbackPolicy.decide(false, true, true, shown.copy(ringer = Ringer.VIBRATE)))
        // The second argument turns off vibration even for a tap on an open app.
        assertEquals(Feedback(false, true), FeedbackPolicy.decide(true, false, true, shown))
    }

    @Test
    fun ambientNeedsAShownAppAndANormalRinger() {
        val shown = FeedbackEnv(screenOn = true, locked = false, appShown = true, ringer = Ringer.NORMAL, dnd = false)
        // No device state means ambient feedback is allowed.
        assertTrue(FeedbackPolicy.ambientAllowed(null))
        assertTrue(FeedbackPolicy.ambientAllowed(shown))
        assertFalse(FeedbackPolicy.ambientAllowed(shown.copy(ringer = Ringer.VIBRATE)))
        assertFalse(FeedbackPolicy.ambientAllowed(shown.copy(appShown = false)))
    }

    @Test
    fun classifyPrefersAForeignAnswer() {
        // Any answer in the second count gives OPEN whatever the first; only first-count answers
        // give WHITELIST, none at all OFFLINE.
        assertEquals(NetMode.OPEN, NetProbe.classify(0, 1))
        assertEquals(NetMode.OPEN, NetProbe.classify(2, 1))
        assertEquals(NetMode.WHITELIST, NetProbe.classify(1, 0))
        assertEquals(NetMode.OFFLINE, NetProbe.classify(0, 0))
    }

    @Test
    fun runProbesEveryHostAtOnce() = runTest {
        val asked = mutableListOf<Pair<String, Int>>()
        // Each fake probe records its host and timeout, waits one virtual second and answers 40 ms
        // for hosts in `answering`, otherwise -1 as no answer.
        suspend fun probe(answering: Set<String>) = NetProbe.run { host, timeout ->
            asked += host to timeout
            delay(1_000)
            if (host in answering) 40L else -1L
        }
        assertEquals(NetMode.WHITELIST, probe(setOf("vk.ru")))
        // All five probes ran side by side: one second of (virtual) time for the whole batch.
        assertEquals(1_000L, currentTime)
        // Every host of both lists was asked exactly with TIMEOUT_MS.
        assertEquals((NetProbe.RUSSIAN + NetProbe.FOREIGN).map { it to NetProbe.TIMEOUT_MS }.toSet(), asked.toSet())
        assertEquals(NetMode.OPEN, probe(setOf("one.one.one.one")))
        assertEquals(NetMode.OFFLINE, probe(emptySet()))
    }

    @Test
    fun quickSwitchCyclesFavoritesInSavedOrder() {
        val order = listOf("a", "b", "c", "d")
        // Favorites are cycled in the order list's sequence, b then d, so b goes to d and d wraps
        // to b.
        assertEquals("d", QuickSwitch.next(order, setOf("d", "b"), "b"))
        assertEquals("b", QuickSwitch.next(order, setOf("d", "b"), "d"))
        // A current server outside the favorites, or none, starts at b.
        assertEquals("b", QuickSwitch.next(order, setOf("d", "b"), "a"))
        assertEquals("b", QuickSwitch.next(order, setOf("d", "b"), null))
        // A lone favorite that is already current has nothing to switch to.
        assertNull(QuickSwitch.next(order, setOf("b"), "b"))
        // A favorite missing from the order list is ignored.
        assertNull(QuickSwitch.next(order, setOf("x"), null))
    }

    @Test
    fun tunnelSettingsNormalizeTheStoredOnes() {
        // Default settings come out unchanged.
        assertEquals(AppSettings(), AppSettings().tunnelSettings())
        val out = JsonObject(emptyMap())
        val raw = AppSettings(
            proxyUser = "u", proxyPass = "p", accent = 7, showPing = false, animations = false,
            splitApps = setOf("b"), customAppPaths = setOf("a", "b"),
            extraProxies = listOf(
                ExtraProxy("on", port = 2000, user = "x", pass = "y", country = "de", latency = 9, outbound = out),
                ExtraProxy("auth", port = 2001, auth = true, user = "x", pass = "y", outbound = out),
                ExtraProxy("off", port = 2002, enabled = false, outbound = out),
                ExtraProxy("low", port = 80, outbound = out),
            ),
        )
        val t = raw.tunnelSettings()
        // Credentials are cleared while proxyAuth is off; the split copy below keeps them.
        assertEquals("" to "", t.proxyUser to t.proxyPass)
        // Accent returns to its default and showPing and animations are forced back on.
        assertEquals(AppSettings().accent to true, t.accent to (t.showPing && t.animations))
        // Under the default split mode both app sets are emptied; INCLUDE below keeps them.
        assertEquals(emptySet<String>(), t.splitApps + t.customAppPaths)
        // on loses its credentials, country and latency; auth keeps its own; the disabled entry
        // and the port 80 entry are dropped.
        assertEquals(listOf(ExtraProxy("on", port = 2000, outbound = out), raw.extraProxies[1]), t.extraProxies)

        val split = raw.copy(splitMode = SplitMode.INCLUDE, proxyAuth = true).tunnelSettings()
        assertEquals(setOf("b") to setOf("b"), split.splitApps to split.customAppPaths)
        assertEquals("u" to "p", split.proxyUser to split.proxyPass)
    }
}
