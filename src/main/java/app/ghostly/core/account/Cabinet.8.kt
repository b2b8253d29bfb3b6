/*
 * Runs account actions against CabinetApi and reports each one as an Outcome, with toast and
 * haptic feedback. Checkout replies either hand off to an external payment page, after a
 * PaymentWait is registered through watch, or are treated as already settled, which reloads state
 * and refreshes subscriptions. topup and transfer run inside the injected scope via async and
 * await. busy names the action in progress.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

/**
 * The account ("mini-cabinet"): balance top-up, checkout, trial, orders and subscription transfer.
 * Subscriptions reuse the VPN flow's [refreshSub].
 */
class Cabinet(
    private val store: SettingsStore,
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
    private val addProfile: suspend (url: String, name: String) -> Boolean,
    private val toggleSub: (String) -> Unit,
    private val refreshSub: (String) -> Unit,
    private val isConnected: () -> Boolean,
    val api: CabinetApi = CabinetApi(store, platform),
) {
    private val _state = MutableStateFlow(CabinetUi())
    val state: StateFlow<CabinetUi> = _state
    /**
     * Null means nothing is running. topup sets it to "topup" and clears it in finally, even on
     * failure.
     */
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy

    suspend fun topup(amount: Int): Outcome = scope.async {
        _busy.value = "topup"
        try {
            // bot is false and subId is null, so a settled top-up refreshes no single
            // subscription.
            afterCheckout(api.post("/api/web/checkout", jsonOf("kind" to "topup", "amount" to amount)), bot = false, title = tr("Пополнение баланса"), subId = null)
        } catch (e: CabinetException) {
            haptic(Haptic.ERROR)
            // CabinetException becomes a failed Outcome instead of being thrown. Other exception
            // types still propagate.
            Outcome(false, e.message, e.code, e.body)
        } finally {
            _busy.value = null
        }
    }.await()

    private suspend fun afterCheckout(j: JsonObject, bot: Boolean, title: String, subId: String?): Outcome {
        // Accepts replies with or without a "result" wrapper.
        val inner = obj(j, "result") ?: j
        val redirect = string(inner, "redirect")
        // order may be an object {id,..} or a bare string id
        val orderId = obj(inner, "order")?.let { string(it, "id") } ?: string(inner, "order")
        // Payment counts as pending only when both a redirect and an order id are present.
        // Otherwise the order is handled as paid.
        if (redirect != null && orderId != null) {
            // The amount is parsed as a double and truncated, so "199.9" gives 199. A missing or
            // unparsable amount gives 0.
            val amt = obj(inner, "order")?.get("amount")?.let { runCatching { it.toString().toDouble().toInt() }.getOrNull() } ?: 0
            // The wait is recorded before the browser opens.
            watch(PaymentWait(orderId, bot, title, amt, redirect))
            platform.openUrl(redirect)
            return Outcome(true, tr("Откроется страница оплаты. После оплаты возвращайтесь сюда"), body = j)
        }
        reload(); subId?.let { refreshSub(it) }
        addMissingSubs(); haptic(Haptic.SUCCESS); toast(tr("Оплачено. Подписка уже обновилась")); return Outcome(true, body = j)
    }

    suspend fun trial(): Outcome = act("trial", null, tr("Пробный период включён. Подписка уже в приложении")) {
        val j = api.post("/api/web/trial"); addMissingSubs(j); j
    }

    suspend fun cancelOrder(order: Order, bot: Boolean): Outcome = act("cancel:${order.id}", null, tr("Заказ отменён")) {
        // Bot orders go to the REST endpoint and web orders go through rpcWeb.
        if (bot) api.post("/api/bot/order/cancel", jsonOf("order_id" to order.id)) else api.rpcWeb("order.cancel", jsonOf("order_id" to order.id))
    }

    fun payOrder(order: Order, bot: Boolean) {
        // An order without a url is ignored silently.
        val url = order.url ?: return
        watch(PaymentWait(order.id, bot, order.title ?: tr("Заказ"), order.amount, url))
        platform.openUrl(url)
    }

    suspend fun transfer(sub: CabinetSub): Pair<String, String> = scope.async {
        // A null subscriptionId is passed as an empty string.
        val subId = sub.getOrCreateSubId(api, sub.subscriptionId ?: "")
        // code and link are read from the inner object first, then from the top level. code is
        // uppercased, so "ab12" becomes "AB12". A missing value yields an empty string.
        val j = sub.transferCode(api, subId); val inner = obj(j, "result") ?: j
        (string(inner, "code") ?: string(j, "code") ?: "").uppercase() to (string(inner, "link") ?: string(j, "link") ?: "")
    }.await()

    suspend fun claimTransfer(code: String): Outcome = act("claim", null, tr("Подписка перешла на ваш аккаунт")) {
        // The code is trimmed so that surrounding whitespace from a paste is not sent.
        val j = api.post("/api/web/transfer/claim", jsonOf("code" to code.trim())); addMissingSubs(j); j
    }
}
