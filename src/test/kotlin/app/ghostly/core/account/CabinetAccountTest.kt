/*
 * The account jobs of the cabinet against the backend replacement: the anonymous state and its
 * trial, register, login with and without the second step, Telegram sign-in through its stand-in
 * page, sign-in with this device's subscription and the claim after sign-in, logout, password
 * change and session revoke, and linking Telegram.
 */
package app.ghostly.core.account

import app.ghostly.core.account.CabinetFixture.Companion.PASSWORD
import app.ghostly.core.account.CabinetFixture.Companion.open
import app.ghostly.core.vpn.Haptic
import app.ghostly.stubs.Totp
import app.ghostly.stubs.WebSession
import kotlinx.coroutines.runBlocking
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.Rule
import org.junit.Test

class CabinetAccountTest {
    @get:Rule val f = CabinetFixture()

    @Test
    fun openShowsTheAnonymousState() = runBlocking<Unit> {
        f.cabinet.open()
        val anon = assertNotNull(f.signedOut().anon)
        assertFalse(anon.auth)
        assertTrue(anon.trial)
        assertNull(anon.account)
    }

    @Test
    fun signedOutTrialMakesAGuestOnce() = runBlocking<Unit> {
        f.cabinet.open()
        f.signedOut()
        assertTrue(f.cabinet.trial().ok)
        val st = f.ready { it.subs.isNotEmpty() }
        assertTrue(st.account!!.guest)
        f.inApp(st.subs.single().url)
        // Signed out again, the same client gets no second trial.
        f.cabinet.logout().join()
        assertEquals(false, f.signedOut().anon?.trial)
        assertEquals("Пробный период уже был", f.cabinet.trial().message)
    }

    @Test
    fun register() = runBlocking<Unit> {
        assertEquals("Пароль должен быть не короче 8 символов", f.cabinet.register("newbie", "short"))
        assertNull(f.cabinet.register(" newbie ", PASSWORD))
        assertEquals("newbie", f.ready().account?.login)
        assertTrue(f.cabinet.api.hasSession)
        f.haptic(Haptic.SUCCESS)
    }

    @Test
    fun loginWithoutSecondStep() = runBlocking<Unit> {
        f.backend.addAccount("alice", PASSWORD)
        assertEquals("Неверный логин или пароль", f.cabinet.login("alice", "wrong-password"))
        f.haptic(Haptic.ERROR)
        assertNull(f.cabinet.login("alice", PASSWORD))
        assertNull(f.cabinet.ticket.value)
        assertEquals("alice", f.ready().account?.login)
        assertEquals(1, f.backend.edit { sessions.size })
    }

    @Test
    fun loginWithSecondStepAndAWrongCode() = runBlocking<Unit> {
        val secret = "JBSWY3DPEHPK3PXP"
        f.backend.addAccount("bob", PASSWORD, totpSecret = secret)
        assertNull(f.cabinet.login("bob", PASSWORD))
        assertNotNull(f.cabinet.ticket.value)
        val now = System.currentTimeMillis()
        val valid = (-1..1).map { Totp.code(secret, now + it * 30_000) }
        val wrong = (0..9).map { "$it".repeat(6) }.first { it !in valid }
        assertEquals("Неверный код", f.cabinet.totp(wrong))
        assertNotNull(f.cabinet.ticket.value, "the ticket stays for another try")
        assertNull(f.cabinet.totp(" ${Totp.code(secret)} "))
        assertNull(f.cabinet.ticket.value)
        assertTrue(f.ready().account!!.totp)
    }

    @Test
    fun telegramSignInThroughTheStandInPage() = runBlocking<Unit> {
        f.cabinet.telegram()
        val login = f.until(f.cabinet.telegram, "Telegram wait") { it?.login }
        // The user's tap in Telegram: the app opened this link.
        assertEquals(200, open(login.web).first)
        assertNotNull(f.ready().account?.tg)
        f.until(f.cabinet.telegram, "end of the wait") { if (it == null) Unit else null }
    }

    @Test
    fun signInWithThisDevicesSubscription() = runBlocking<Unit> {
        val alice = f.backend.addAccount("alice", PASSWORD)
        val sub = f.backend.addSubscription(alice)
        f.importToApp(sub)
        f.cabinet.signInWithSubscription().join()
        assertEquals(alice.id, f.ready().account?.id)
        assertEquals(sub.id, f.sub(sub.id).id)
        f.haptic(Haptic.SUCCESS)
        assertEquals(Cabinet.deviceKey(f.controller.platform.hwid), f.sub(sub.id).hw.single().id)
    }

    @Test
    fun claimAfterSignIn() = runBlocking<Unit> {
        val sub = f.backend.addSubscription(null)
        f.importToApp(sub)
        f.cabinet.signInWithSubscription().join()
        assertEquals("no_owner", f.signedOut().why)
        f.toast(Cabinet.reasonText("no_owner", false)!!)
        val bob = f.signIn("bob")
        val claim = f.until(f.cabinet.claim, "claim") { it }
        assertEquals("claim" to "1 месяц", claim.kind to claim.plan)
        f.cabinet.answerClaim(true).join()
        f.toast("Подписка привязана к аккаунту")
        assertEquals(bob.id, f.backend.edit { subs.getValue(sub.id).owner })
        f.ready { st -> st.subs.any { it.id == sub.id } }
        assertNull(f.cabinet.claim.value)
    }

    @Test
    fun logout() = runBlocking<Unit> {
        f.signIn("alice")
        f.cabinet.logout().join()
        assertFalse(assertNotNull(f.signedOut().anon).auth)
        assertFalse(f.cabinet.api.hasSession)
        assertTrue(f.backend.edit { sessions.isEmpty() })
    }

    @Test
    fun passwordChangeAndSessionRevoke() = runBlocking<Unit> {
        val alice = f.signIn("alice")
        fun other(n: Int) = f.backend.edit { WebSession("ses_other$n", "token$n", alice.id, "UA", "10.0.0.$n").also { sessions[it.token] = it } }
        other(1)
        assertEquals("Старый пароль неверный", f.cabinet.changePassword("wrong-password", "newpassword").message)
        val changed = f.cabinet.changePassword(PASSWORD, "newpassword")
        assertEquals(Outcome(true, "Пароль изменён, другие сессии завершены"), changed.copy(data = null))
        assertEquals("newpassword", f.backend.edit { alice.password })
        assertEquals(listOf(true), f.ready().sessions.map { it.current })

        val s2 = other(2); other(3)
        f.cabinet.refresh()
        f.ready { it.sessions.size == 3 }
        assertTrue(f.cabinet.revokeSession(s2.id).ok)
        assertEquals(2, f.ready().sessions.size)
        assertEquals("Остальные сессии завершены", f.cabinet.revokeSession("all").message)
        assertEquals(listOf(true), f.ready().sessions.map { it.current })
    }

    @Test
    fun linkTelegram() = runBlocking<Unit> {
        val alice = f.signIn("alice")
        assertNull(f.cabinet.linkTelegram())
        // The app opened the link in the browser, which a test can't watch: read the pending code.
        val code = f.backend.edit { pendingTelegramCodes().keys.single() }
        assertEquals(200, open("${f.backend.baseUrl}/tg/confirm/$code?user=alice_tg").first)
        f.cabinet.refresh()
        assertEquals("alice_tg", f.ready { it.account?.tg != null }.account!!.tg!!.username)
        assertEquals("alice_tg", f.backend.edit { alice.tg?.username })
    }

    /** The backend's pending Telegram codes, by reflection: a link is opened in a browser, not in the test. */
    @Suppress("UNCHECKED_CAST")
    private fun pendingTelegramCodes(): Map<String, Any> =
        f.backend.javaClass.getDeclaredField("tgCodes").apply { isAccessible = true }.get(f.backend) as Map<String, Any>
}
