/*
 * The error paths the cabinet jobs rest on, against the backend replacement: an action the server
 * refuses (an error haptic and a failed Outcome with the server's text), the replacement unreachable
 * (a failed Outcome, and Failed with the offline text when the app starts again), and a session that
 * expired on the server dropping the cabinet to SignedOut.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class CabinetErrorsTest {
    @get:Rule val f = CabinetFixture()

    private val offline = "Нет связи с сервером Ghostly. Проверьте интернет и попробуйте ещё раз"

    @Test
    fun aRefusedActionGivesTheServersText() = runBlocking<Unit> {
        val alice = f.signIn("alice")
        val sub = f.backend.addSubscription(alice)
        f.cabinet.refresh()
        f.ready { it.subs.isNotEmpty() }
        f.haptics.clear()
        val r = f.cabinet.extend(f.sub(sub.id), 10)
        assertEquals(Outcome(false, "Недостаточно средств на балансе: нужно 70 ₽", "no_balance"), r.copy(data = null))
        f.haptic(Haptic.ERROR)
        assertFalse(Haptic.SUCCESS in f.haptics)
        assertTrue(f.cabinet.trial().ok)
        f.haptics.clear()
        assertEquals("Пробный период уже был", f.cabinet.trial().message)
        f.haptic(Haptic.ERROR)
    }

    @Test
    fun theReplacementUnreachable() = runBlocking<Unit> {
        f.signIn("alice")
        f.backend.close()
        // A write that may have reached a dying server is not retried: either network text.
        val r = f.cabinet.trial()
        assertEquals(false to "network", r.ok to r.code)
        assertTrue(r.message!!.startsWith(offline) || r.message!!.startsWith("Сервер не ответил вовремя"), r.message)
        f.haptic(Haptic.ERROR)
        // A read tries every route and then gives the offline text.
        assertEquals(offline, f.cabinet.quote(f.cabinet.state!!.plans.first(), "", null).second.substringBefore(" ("))
        // The app starts again with its session but no server.
        f.restartApp().cabinet.open()
        assertEquals(CabinetUi.Failed(offline), f.until(f.cabinet.ui, "Failed") { it as? CabinetUi.Failed })
    }

    @Test
    fun anExpiredSessionDropsToSignedOut() = runBlocking<Unit> {
        f.signIn("alice")
        f.backend.edit { sessions.clear() }
        f.cabinet.refresh()
        val out = f.signedOut()
        assertFalse(assertNotNull(out.anon).auth)
        assertFalse(f.cabinet.api.hasSession)
    }
}
