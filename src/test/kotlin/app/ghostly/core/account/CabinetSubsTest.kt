/*
 * The subscription jobs of the cabinet against the backend replacement: the trial imported into the
 * app, extend, traffic and device slots paid from the balance, device remove / ban / unban, freeze
 * with its status and unfreeze, hide, and the transfer link claimed by code on another account.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.stubs.DAY_MS
import app.ghostly.stubs.WebDevice
import app.ghostly.stubs.WebSub
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

/**
 * Each test signs in through the fixture and acts through the cabinet. It then waits with ready
 * for the reloaded state and reads the backend's own records inside edit to see what the server
 * stored.
 */
class CabinetSubsTest {
    @get:Rule val f = CabinetFixture()

    /** alice with [balance] and one site subscription of hers, shown in the loaded cabinet. */
    private suspend fun aliceWithSub(balance: Int = 1000, days: Int = 30): WebSub {
        val alice = f.signIn("alice", balance)
        // The subscription is created straight in the backend, so the cabinet sees it only after
        // the refresh and the wait below.
        val sub = f.backend.addSubscription(alice, days)
        f.cabinet.refresh()
        f.ready { st -> st.subs.any { it.id == sub.id } }
        return sub
    }

    /**
     * Reads the last loaded state without waiting; call it only after a ready that already saw the
     * change.
     */
    private fun balance() = f.cabinet.state!!.balance

    @Test
    fun trialIsImportedIntoTheApp() = runBlocking<Unit> {
        f.signIn("alice")
        val r = f.cabinet.trial()
        // data is cleared before comparing, so only ok and the message are checked.
        assertEquals(Outcome(true, "Пробный период включён. Подписка уже в приложении"), r.copy(data = null))
        val sub = f.ready { it.subs.isNotEmpty() }.subs.single()
        // Once used, the trial is no longer offered in the state.
        assertFalse(f.cabinet.state!!.trial)
        f.inApp(sub.url)
        // The imported trial counts as the controller's subscription and becomes its ghostly
        // profile.
        assertTrue(f.controller.hasSubscription(sub.id))
        assertEquals(sub.url, f.controller.ghostlyProfile()?.url)
    }

    @Test
    fun extend() = runBlocking<Unit> {
        val sub = aliceWithSub()
        val before = f.backend.edit { sub.expiry }
        // Ten days cost 70 from the balance of 1000, leaving 930, and the backend expiry moves by
        // exactly 10 * DAY_MS.
        val r = f.cabinet.extend(f.sub(sub.id), 10)
        assertEquals(Outcome(true, "Подписка продлена на 10 дней"), r.copy(data = null))
        assertEquals(before + 10 * DAY_MS, f.backend.edit { sub.expiry })
        assertEquals(930.0, f.ready { it.balance < 1000 }.balance)
        f.haptic(Haptic.SUCCESS)
        f.toast("Подписка продлена на 10 дней")
    }

    @Test
    fun buyTraffic() = runBlocking<Unit> {
        val sub = aliceWithSub()
        // Five GB in the "wl" pool raise its limit to 35 and cost 75, leaving 925.
        assertTrue(f.cabinet.buyGb(f.sub(sub.id), "wl", 5).ok)
        val st = f.ready { it.balance < 1000 }
        assertEquals(35, st.subs.single().pools!!.wl!!.limitGb)
        assertEquals(925.0, balance())
        // A null pool adds to the reg pool, whose limit becomes 203.
        assertEquals("Готово: +3 ГБ", f.cabinet.buyGb(f.sub(sub.id), null, 3).message)
        assertEquals(203, f.ready { it.balance < 925 }.subs.single().pools!!.reg!!.limitGb)
    }

    @Test
    fun buyDeviceSlots() = runBlocking<Unit> {
        val sub = aliceWithSub()
        // Two slots take the device limit to 5 and cost 120, leaving 880.
        assertEquals("Готово: можно подключить ещё 2", f.cabinet.buyDevices(f.sub(sub.id), 2).message)
        assertEquals(5, f.ready { it.balance < 1000 }.subs.single().devices)
        assertEquals(880.0, balance())
    }

    @Test
    fun deviceRemoveBanAndUnban() = runBlocking<Unit> {
        val sub = aliceWithSub()
        // Seeds untrusted devices straight into the backend record, so a refresh is needed before
        // the cabinet lists them.
        fun seed(id: String) = f.backend.edit { sub.hw += WebDevice(id, "Pixel 8", "Android", trusted = false) }
        seed("aaaaaaaaaaaa"); seed("bbbbbbbbbbbb")
        f.cabinet.refresh()
        // The destructuring relies on hw keeping the seeding order.
        val (a, b) = f.ready { st -> st.subs.single().hw.size == 2 }.subs.single().hw
        assertEquals("Устройство отключено", f.cabinet.device(f.sub(sub.id), a, "remove").message)
        assertEquals(listOf(b.id), f.ready { it.subs.single().hw.size == 1 }.subs.single().hw.map { it.id })
        // Banning moves the device from hw to hwb, as the next lines check.
        assertEquals("Устройство запрещено", f.cabinet.device(f.sub(sub.id), b, "ban").message)
        val banned = f.ready { it.subs.single().hwb.isNotEmpty() }.subs.single()
        assertEquals(listOf(b.id), banned.hwb.map { it.id })
        assertTrue(banned.hw.isEmpty())
        // The banned snapshot is passed because the f.sub copy may be stale. Unbanning only
        // empties hwb; the device does not return to hw.
        assertEquals("Устройство снова разрешено", f.cabinet.device(banned, b, "unban").message)
        assertTrue(f.ready { it.subs.single().hwb.isEmpty() }.subs.single().hw.isEmpty())
    }

    @Test
    fun freezeStatusAndUnfreeze() = runBlocking<Unit> {
        val sub = aliceWithSub()
        // The "status" action only reads: it reports the sub as freezable, not frozen, with 30
        // budget days left.
        val status = assertIs<FreezeResult.Done>(f.cabinet.freeze(sub.id, "status")).state
        assertTrue(status.canFreeze && !status.frozen)
        assertEquals(30, status.budgetLeftDays)
        val before = f.backend.edit { sub.expiry }
        val frozen = assertIs<FreezeResult.Done>(f.cabinet.freeze(sub.id, "freeze"))
        assertEquals("Подписка заморожена на 7 дн.", frozen.message)
        assertTrue(frozen.state.frozen)
        // One freeze takes 7 days from the budget, 30 to 23, and pushes the backend expiry forward
        // by 7 * DAY_MS.
        assertEquals(23, frozen.state.budgetLeftDays)
        assertEquals(before + 7 * DAY_MS, f.backend.edit { sub.expiry })
        f.haptic(Haptic.SUCCESS)
        assertTrue(assertIs<FreezeResult.Done>(f.cabinet.freeze(sub.id, "status")).state.frozen)
        val thawed = assertIs<FreezeResult.Done>(f.cabinet.freeze(sub.id, "unfreeze"))
        assertEquals("Подписка разморожена", thawed.message)
        assertFalse(thawed.state.frozen)
        assertTrue(thawed.state.canFreeze)
    }

    @Test
    fun hide() = runBlocking<Unit> {
        val alice = f.signIn("alice")
        // days = -1 makes an already expired subscription to hide.
        val old = f.backend.addSubscription(alice, days = -1)
        f.cabinet.refresh()
        f.ready { st -> st.subs.any { it.id == old.id } }
        assertEquals("Подписка убрана из кабинета", f.cabinet.hide(f.sub(old.id)).message)
        assertTrue(f.ready { st -> st.subs.none { it.id == old.id } }.subs.isEmpty())
        // Hiding keeps the record in the backend with hidden set; only the cabinet list drops it.
        assertTrue(f.backend.edit { old.hidden })
    }

    @Test
    fun transferLinkAndClaimByCode() = runBlocking<Unit> {
        val sub = aliceWithSub()
        val (link, error) = f.cabinet.transfer(f.sub(sub.id))
        assertNull(error)
        // queryParam finds a name only when the query begins with it, as CabinetRulesTest shows,
        // so this relies on code starting the link's query.
        val code = CabinetApi.queryParam(link!!, "code")!!
        // A plain GET with no cabinet cookies, as a browser would open it, answers 200.
        assertEquals(200, CabinetFixture.open(link).first)
        // join waits for the logout to finish before the signed-out screen is awaited and bob
        // signs in on the same controller.
        f.cabinet.logout().join()
        f.signedOut()
        val bob = f.signIn("bob")
        // The spaces around the code are trimmed before it is sent.
        assertEquals("Подписка перешла на ваш аккаунт", f.cabinet.claimTransfer(" $code ").message)
        // The owner is read from the backend record, not from the cabinet state.
        assertEquals(bob.id, f.backend.edit { sub.owner })
        f.ready { st -> st.subs.any { it.id == sub.id } }
        // The claimed subscription lands in the app as well.
        f.inApp(f.url(sub))
    }
}
