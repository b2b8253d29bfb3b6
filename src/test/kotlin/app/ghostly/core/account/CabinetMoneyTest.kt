/*
 * The money jobs of the cabinet against the backend replacement: a promo quote and a checkout paid
 * from the balance, a checkout through the billing stand-in (the payment wait, its banner state,
 * forgetPayment and cancel; a bot checkout paid by the test), the top-up, and onReturn.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.stubs.DAY_MS
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test

class CabinetMoneyTest {
    @get:Rule val f = CabinetFixture()

    private fun plan(id: String) = f.cabinet.state!!.plans.first { it.id == id }

    /** The payment wait the banner shows, once there is one. */
    private suspend fun waiting() = f.until(f.cabinet.payment, "payment wait") { it }

    @Test
    fun checkoutFromTheBalanceWithAPromo() = runBlocking<Unit> {
        f.signIn("alice", balance = 1000)
        val (quote, error) = f.cabinet.quote(plan("m1"), " ghost10 ", null)
        assertEquals("", error)
        assertEquals(180, assertNotNull(quote).total)
        assertEquals("Промокод не найден", f.cabinet.quote(plan("m1"), "NOPE", null).second)
        val r = f.cabinet.checkout(plan("m1"), null, " ghost10 ", useBalance = true)
        assertTrue(r.ok)
        assertNull(f.cabinet.payment.value)
        f.toast("Оплачено. Подписка уже обновилась")
        f.haptic(Haptic.SUCCESS)
        val st = f.ready { it.subs.isNotEmpty() }
        assertEquals(820.0, st.balance)
        assertEquals("web_order_balance", st.history.first().type)
        // The bought subscription lands in the app.
        val sub = st.subs.single()
        f.inApp(sub.url)
    }

    @Test
    fun checkoutThroughTheBillingStandIn() = runBlocking<Unit> {
        f.signIn("alice")
        val r = f.cabinet.checkout(plan("m3"), null, "", useBalance = false)
        assertEquals(Outcome(true, "Откроется страница оплаты. После оплаты возвращайтесь сюда"), r.copy(data = null))
        val w = waiting()
        assertEquals(Triple("3 месяца", 499, "awaiting"), Triple(w.title, w.amount, w.status))
        f.cabinet.forgetPayment()
        assertNull(f.cabinet.payment.value)

        f.cabinet.refresh()
        val order = f.ready { st -> st.orders.any { it.id == w.orderId } }.orders.single()
        assertTrue(order.open)
        // Paying the order again watches it again, until it is cancelled.
        f.cabinet.payOrder(order, bot = false)
        assertEquals(order.id, waiting().orderId)
        assertEquals("Заказ отменён", f.cabinet.cancelOrder(order, bot = false).message)
        assertEquals("cancelled", f.ready { st -> st.orders.none { it.open } }.orders.single().status)
        f.until(f.cabinet.payment, "end of the wait", 10_000) { if (it == null) Unit else null }
        f.toast("Оплата не прошла, деньги не списаны")
    }

    @Test
    fun botCheckoutPaidWhileWatched() = runBlocking<Unit> {
        val alice = f.signIn("alice")
        val sub = f.backend.addSubscription(alice, bot = true)
        f.cabinet.refresh()
        val cs = f.ready { it.subs.isNotEmpty() }.subs.single()
        val before = f.backend.edit { sub.expiry }
        assertTrue(f.cabinet.checkout(plan("m1"), cs, "", useBalance = false).ok)
        val w = waiting()
        assertTrue(w.bot)
        f.pay(w.orderId)
        f.until(f.cabinet.payment, "end of the wait", 10_000) { if (it == null) Unit else null }
        f.toast("Оплата прошла ♡ 1 месяц")
        assertEquals(before + 30 * DAY_MS, f.backend.edit { sub.expiry })
    }

    @Test
    fun topup() = runBlocking<Unit> {
        f.signIn("alice")
        assertTrue(f.cabinet.topup(500).ok)
        val w = waiting()
        assertEquals("Пополнение баланса" to 500, w.title to w.amount)
        f.pay(w.orderId)
        val st = f.ready { it.balance > 0 }
        assertEquals(500.0, st.balance)
        assertEquals("web_topup", st.history.first().type)
        f.toast("Оплата прошла ♡ Пополнение баланса")
    }

    @Test
    fun onReturn() = runBlocking<Unit> {
        val alice = f.signIn("alice")
        // No payment awaited: the return reloads the cabinet.
        f.backend.edit { alice.balance = 42 }
        f.cabinet.onReturn()
        f.ready { it.balance == 42.0 }
        // An order paid meanwhile: the return checks it at once and the wait ends issued.
        f.cabinet.topup(100)
        val w = waiting()
        f.pay(w.orderId)
        f.cabinet.onReturn()
        // Sooner than the watcher's first poll (3 s): the return's own check settles the order.
        f.until("order issued", 1_500) { f.backend.edit { orders.getValue(w.orderId).status }.takeIf { it == "issued" } }
        f.until(f.cabinet.payment, "end of the wait", 10_000) { if (it == null) Unit else null }
        assertEquals(142.0, f.ready { it.balance > 42 }.balance)
    }
}
