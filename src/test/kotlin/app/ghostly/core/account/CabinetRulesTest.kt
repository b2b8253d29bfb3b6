/*
 * The cabinet's helpers as they behave with the blank cookie names, header and delimiters of the
 * code: route order, cookies, query parameters and unsent failures; the reason texts, device keys
 * and preview of Cabinet; the freeze refusal and rules.
 */
package app.ghostly.core.account

import app.ghostly.DesktopPlatform
import app.ghostly.core.store.FileStore
import io.ktor.client.network.sockets.ConnectTimeoutException
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Calls pure helpers of CabinetApi, Cabinet and Freeze directly, and builds one Cabinet over a
 * temporary folder. Each test that sets the ghostly.cabinet property clears it in finally, so no
 * later test in the JVM sees it.
 */
class CabinetRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun baseOrderPutsTheLastRouteFirst() {
        System.clearProperty("ghostly.cabinet")
        assertEquals(listOf("https://cabinet.example"), CabinetApi.baseOrder(null, null))
        assertEquals(
            listOf("https://m.ghostly.example/", "https://sub.ghostly.example", "https://cabinet.example"),
            CabinetApi.baseOrder("https://m.ghostly.example/", "https://SUB.ghostly.example/sub/sub_abcdef"),
        )
        assertEquals(listOf("https://cabinet.example"), CabinetApi.baseOrder("https://cabinet.example", "https://evil.example/sub/x"))
        System.setProperty("ghostly.cabinet", "http://127.0.0.1:9")
        try {
            // Once the property is set it is the only base returned, with or without remembered
            // routes.
            assertEquals(listOf("http://127.0.0.1:9"), CabinetApi.baseOrder(null, null))
        } finally {
            System.clearProperty("ghostly.cabinet")
        }
    }

    @Test
    fun cookiesWithBlankNames() {
        // Session and device values are joined with "; ". A blank session is left out, and when
        // nothing is left the header is null rather than empty.
        assertEquals("tok; dev", CabinetApi.cookieHeader("tok", "dev"))
        assertEquals("dev", CabinetApi.cookieHeader("", "dev"))
        assertNull(CabinetApi.cookieHeader(null, ""))

        // Attributes stay in the value, so a deletion reads as alive.
        assertEquals(Triple("a", "abc; Path=/; Max-Age=0", true), CabinetApi.parseSetCookie("a=abc; Path=/; Max-Age=0"))
        // The third element is whether the cookie is alive. An empty value followed by attributes
        // still counts as alive, surrounding quotes are stripped, a bare "=" is empty and not
        // alive, and a line with no '=' gives null.
        assertEquals(Triple("a", "; Max-Age=0", true), CabinetApi.parseSetCookie("a=; Max-Age=0"))
        assertEquals(Triple("", "q", true), CabinetApi.parseSetCookie("=\"q\""))
        assertEquals(Triple("", "", false), CabinetApi.parseSetCookie("="))
        assertNull(CabinetApi.parseSetCookie("a"))

        // Only a nameless cookie matches, and then only the session takes it.
        assertEquals("t" to "d", CabinetApi.applyCookies(listOf("a=abc", "b=x"), "t", "d"))
        // With several nameless cookies the last one wins. The device part is never replaced by
        // applyCookies in these cases.
        assertEquals("new" to "d", CabinetApi.applyCookies(listOf("=old", "=new"), "t", "d"))
        // A nameless cookie with an empty value clears the session to null.
        assertEquals(null to "d", CabinetApi.applyCookies(listOf("="), "t", "d"))
    }

    @Test
    fun neverSentOnlyForConnectFailures() {
        // Connect timeouts, refused connections and unknown hosts, even wrapped as a cause, count
        // as never sent, so the request may be tried again without having reached the server.
        assertTrue(CabinetApi.neverSent(ConnectTimeoutException("slow")))
        assertTrue(CabinetApi.neverSent(ConnectException("refused")))
        assertTrue(CabinetApi.neverSent(IOException("wrapped", UnknownHostException("x"))))
        // A read timeout comes after the connection was made, so the request may have arrived and
        // is not treated as unsent.
        assertFalse(CabinetApi.neverSent(SocketTimeoutException("read")))
        // The blank header fails in the client before connecting, but not as a connect failure.
        assertFalse(CabinetApi.neverSent(IllegalArgumentException("name is empty")))
        // Six links of the cause chain are read.
        val wrap = { depth: Int -> (1..depth).fold<Int, Throwable>(ConnectException()) { c, _ -> IOException(c) } }
        // wrap(n) buries the ConnectException under n IOException layers. With 5 it is the sixth
        // link and still found; with 6 it lies past the links read.
        assertTrue(CabinetApi.neverSent(wrap(5)))
        assertFalse(CabinetApi.neverSent(wrap(6)))
    }

    @Test
    fun queryParamSeesTheWholeQueryAsOneParameter() {
        // Everything after "app=" up to the fragment, "&pair=XYZ" included, is the value, so a
        // later parameter is never found. An empty value or a path with no '?' gives null.
        assertEquals("ABC&pair=XYZ", CabinetApi.queryParam("https://ghostly.example/a?app=ABC&pair=XYZ", "app"))
        assertNull(CabinetApi.queryParam("https://ghostly.example/a?app=ABC&pair=XYZ", "pair"))
        assertEquals("XYZ", CabinetApi.queryParam("https://ghostly.example/a?pair=XYZ#pair=no", "pair"))
        assertNull(CabinetApi.queryParam("https://ghostly.example/a?pair=", "pair"))
        assertNull(CabinetApi.queryParam("https://ghostly.example/pair=XYZ", "pair"))
    }

    @Test
    fun reasonTextSharesTextsAndFallsBackToTheCode() {
        // A null code gives no text. Some codes share one text, the second argument changes the
        // text only for some codes (here "unknown"), and a code with no text is returned as it is.
        assertNull(Cabinet.reasonText(null, true))
        assertEquals(Cabinet.reasonText("no_device_id", false), Cabinet.reasonText("device_not_registered", true))
        assertEquals(Cabinet.reasonText("no_owner", false), Cabinet.reasonText("ambiguous", false))
        assertEquals(Cabinet.reasonText("rate", false), Cabinet.reasonText("rate", true))
        assertEquals(Cabinet.reasonText("unknown", true), Cabinet.reasonText("stale", true))
        assertNotEquals(Cabinet.reasonText("unknown", true), Cabinet.reasonText("unknown", false))
        assertTrue(Cabinet.reasonText("stale", true)!!.contains("Telegram"))
        assertEquals("odd_code", Cabinet.reasonText("odd_code", false))
    }

    @Test
    fun deviceKeyIsTheSha256Prefix() {
        // "abc" is the standard SHA-256 test input; the key is the first 12 hex digits of its
        // digest.
        assertEquals("ba7816bf8f01", Cabinet.deviceKey("abc"))
    }

    @Test
    fun previewFreezesTheScreen() {
        // Should a load start after all, it may only reach a closed local port.
        System.setProperty("ghostly.cabinet", "http://127.0.0.1:1")
        // Unconfined runs anything the cabinet launches at once on the test thread, so a load
        // started by open or refresh would act before the assertion.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        try {
            // The lambdas after the scope stand in for the cabinet's callbacks and give nothing,
            // null or an empty set.
            val cabinet = Cabinet(
                DesktopPlatform(tmp.root), FileStore(tmp.root), scope, {}, {}, { null }, { emptySet() }, {}, {}, { null },
            )
            // After preview, neither open nor refresh changes ui; the previewed state is still
            // what the screen holds.
            cabinet.preview(CabinetUi.Failed("shown"))
            cabinet.open()
            cabinet.refresh()
            assertEquals(CabinetUi.Failed("shown"), cabinet.ui.value)
        } finally {
            scope.cancel()
            System.clearProperty("ghostly.cabinet")
        }
    }

    @Test
    fun refusedKeepsOnlyOurSiteLinksForItsCodes() {
        // Builds the 403 CabinetException a refusal carries, with a "url" field in its data only
        // when url is given.
        fun refusal(code: String?, url: String?) = Freeze.refused(
            CabinetException("Нельзя", code, 403, buildJsonObject { url?.let { put("url", it) } }),
        )
        val site = "https://www.ghostly.example/cabinet"
        // The site link is kept for not_owner_device and no_device_id but dropped for rate. It
        // must be https on the site's host and a plain string: http, another host, no field or a
        // nested object all give null.
        assertEquals(FreezeResult.Refused("Нельзя", site), refusal("not_owner_device", site))
        assertEquals(site, refusal("no_device_id", site).cabinetUrl)
        assertNull(refusal("rate", site).cabinetUrl)
        assertNull(refusal("no_device_id", "http://www.ghostly.example/cabinet").cabinetUrl)
        assertNull(refusal("no_device_id", "https://evil.example/").cabinetUrl)
        assertNull(refusal("no_device_id", null).cabinetUrl)
        val listed = CabinetException("x", "no_device_id", 403, JsonObject(mapOf("url" to JsonObject(mapOf("u" to JsonPrimitive(site))))))
        assertNull(Freeze.refused(listed).cabinetUrl)
    }

    @Test
    fun rulesCountTheNextOrTheUsualDays() {
        // Without nextDays, the first rule counts freezeDays; the fourth gives budgetDays and
        // budgetLeftDays.
        val usual = Freeze.rules(FreezeState(freezeDays = 14, budgetDays = 30, budgetLeftDays = 21))
        assertEquals(4, usual.size)
        assertEquals("Заморозка длится 14 дней и снимется сама", usual[0])
        assertEquals("Всего до 30 дней заморозки за оплаченный срок, осталось 21", usual[3])
        // nextDays, when set, replaces freezeDays in the first rule. The day noun follows the
        // number: 14, 21 and 3 each take a different form.
        assertEquals("Заморозка длится 21 день и снимется сама", Freeze.rules(FreezeState(nextDays = 21))[0])
        assertEquals("Заморозка длится 3 дня и снимется сама", Freeze.rules(FreezeState(nextDays = 3, freezeDays = 14))[0])
    }
}
