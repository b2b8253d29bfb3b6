/*
 * Polls a payment's order status until it is issued or cancelled, the 20-minute window counted
 * from wait.startedAt runs out, or the coroutine stops. Every outcome clears cabinet._payment.
 * Only issued and cancelled also reload the cabinet and notify the user.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Опрос статуса оплаты. "issued" — перезагружаем кабинет, обновляем подписки и сообщаем об успехе;
 *  "cancelled" — перезагружаем кабинет и сообщаем, что деньги не списаны. По истечении 20 минут
 *  (или при отмене корутины) ожидание оплаты просто снимается. */
internal suspend fun CoroutineScope.watchPayment(cabinet: Cabinet, wait: PaymentWait) {
    var n = 0
    var cancelled = false
    var issued = false
    while (isActive && Cabinet.now() - wait.startedAt < 20 * 60_000) {
        // Polling backs off: the first 60 polls wait 3 s each, about 3 minutes in all, and later
        // polls wait 10 s.
        delay(if (n < 60) 3_000L else 10_000L)
        n++
        // второй аргумент orderStatus истинен только на каждой 4-й итерации
        val status = runCatching { cabinet.orderStatus(wait, n % 4 == 0) }.getOrNull()
        if (status != null) {
            // Failed or null lookups are skipped. A known status is copied into the pending
            // payment so observers see progress.
            cabinet._payment.value = cabinet._payment.value?.copy(status = status)
            if (status == "issued") {
                cabinet._payment.value = null
                cabinet.reload()
                issued = true
                break
            }
            if (status == "cancelled") { cabinet._payment.value = null; cabinet.reload(); cancelled = true; break }
        }
    }
    if (cancelled) {
        cabinet.haptic(Haptic.ERROR)
        cabinet.toast(tr("Оплата не прошла, деньги не списаны"))
        return
    }
    if (!issued) {
        // таймаут или отмена: ожидание оплаты снимается без уведомления
        cabinet._payment.value = null
        return
    }
    // Subscriptions are refreshed only after a successful payment, and then missing ones are
    // added.
    cabinet.state?.subs?.forEach { cabinet.refreshSub(it.id) }
    cabinet.addMissingSubs()
    cabinet.haptic(Haptic.SUCCESS)
    cabinet.toast(tr("Оплата прошла ♡ {0}", wait.title))
}
