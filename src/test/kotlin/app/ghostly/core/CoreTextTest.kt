/*
 * Texts and picks of the core: header-safe device names, the support report, the substitute
 * server of the same connection kind, and the address and readiness of an extra proxy.
 */
package app.ghostly.core

import app.ghostly.core.model.AppSettings
import app.ghostly.core.model.ExtraProxy
import app.ghostly.core.model.ExtraProxyType
import app.ghostly.core.model.Server
import app.ghostly.core.model.address
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.core.vpn.VpnState
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTextTest {
    private class Platform(override val isDesktop: Boolean) : PlatformInfo {
        override val appVersion = "1.2.3"
        override val os = "Linux"
        override val osVersion = "6.1"
        override val deviceModel = "box"
        override val hwid = "hw"
        override fun networkType() = "wifi"
        override fun openUrl(url: String) = Unit
        override fun copyToClipboard(text: String) = Unit
        override fun share(text: String) = Unit
        override fun utcOffsetMinutes() = 0
    }

    @Test
    fun headerSafeTransliteratesAndMasks() {
        assertEquals("Noutbuk Zheni", headerSafe("Ноутбук Жени"))
        assertEquals("Schuka_x _", headerSafe(" Щука\tx ✓ "))
        assertEquals("PC", headerSafe("  Ъ  "))
    }

    @Test
    fun supportReportListsVersionsAndSettingsOnly() {
        val settings = AppSettings(proxyAuth = true, proxyUser = "user7", proxyPass = "hunter2", smartGuard = true)
        val desktop = supportReport(Platform(true), settings, VpnState.Failed("boom", retryable = false))
        assertEquals(
            listOf(
                "Ghostly support report", "App: 1.2.3", "OS: Linux 6.1", "Network: wifi", "Core: XRAY",
                "Mode: proxy", "VPN: failed (retryable=false)", "Reconnect: true", "Failover: true",
                "Guard: true", "Auto update: false",
            ),
            desktop.lines().dropLast(1),
        )
        assertFalse("hunter2" in desktop || "user7" in desktop)
        val phone = supportReport(Platform(false), settings, VpnState.Connected(5))
        assertFalse("Mode:" in phone)
        assertTrue("VPN: connected\n" in phone)
    }

    @Test
    fun extraProxyCountryTargetMatchesTheConnectionKind() {
        val current = Server("c", protocol = "vless", host = "a.example", transport = "tcp", security = "reality", flow = "xtls-rprx-vision")
        val same = current.copy(id = "same", host = "b.example", transport = "RAW", name = "other")
        val candidates = listOf(
            current.copy(id = "trojan", protocol = "trojan"),
            current.copy(id = "ws", transport = "ws"),
            current.copy(id = "noflow", flow = null),
            current.copy(id = "white", isWhitelist = true),
            same,
        )
        assertSame(same, extraProxyCountryTarget(current, candidates))
        assertNull(extraProxyCountryTarget(current, candidates.take(4)))
        // Without an outbound (an unknown protocol) the Server fields are compared.
        val hy = Server("h", protocol = "hysteria2", host = "a.example")
        assertEquals("h2", extraProxyCountryTarget(hy, listOf(current, hy.copy(id = "h2", protocol = "Hysteria2")))?.id)
    }

    @Test
    fun extraProxyAddressBracketsIpv6AndEncodesCredentials() {
        val socks = ExtraProxy("s", port = 1080)
        assertEquals("socks5://[::1]:1080", socks.address("::1"))
        assertEquals("socks5://[::1]:1080", socks.address("[::1]"))
        val http = ExtraProxy("h", ExtraProxyType.HTTP, 8080, auth = true, user = "a b@c", pass = "p:s/")
        assertEquals("http://a%20b%40c:p%3As%2F@127.0.0.1:8080", http.address("127.0.0.1"))
        assertEquals("http://a%20b%40c:••••••@host:8080", http.address("host", maskPassword = true))
        assertEquals("http://127.0.0.1:8080", http.copy(auth = false).address("127.0.0.1"))
    }

    @Test
    fun extraProxyIsReadyWhenEnabledWithAServerOnAnAllowedPort() {
        val p = ExtraProxy("p", port = 1024, outbound = JsonObject(emptyMap()))
        assertTrue(p.ready && p.copy(port = 65535).ready)
        assertFalse(p.copy(port = 1023).ready || p.copy(port = 65536).ready)
        assertFalse(p.copy(enabled = false).ready || p.copy(outbound = null).ready)
    }
}
