/*
 * Runs the account cabinet's purchase, device, freeze, hide, quote and checkout requests as
 * suspend functions that post JSON through api. Most calls go through act with an operation key,
 * the subscription id and a localized success message. freeze, quote and checkout run inside the
 * shared scope with async and wait for the result. checkout sets _busy to its key for the whole
 * request and clears it afterwards.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject

/**
 * haptic is called with Haptic.ERROR when checkout fails.
 */
class Cabinet(
    val api: CabinetApi,
    private val scope: CoroutineScope,
    //Событие для хаптики
    internal val haptic: (Haptic) -> Unit,
) {
    //Ключ текущей операции, null — ничего не выполняется
    private val _busy = MutableStateFlow<String?>(null)

    // ── Покупки ────────────────────────────────────────────────────
    //Докупить ГБ на пул
    suspend fun buyGb(sub: CabinetSub, pool: String, gb: Int): Outcome = act(
        "gb", sub.id, tr("Готово: +{0} ГБ", gb),
    ) {
        // botPath gets the subscription, the operation key and the web endpoint, and its result is
        // the path posted to.
        api.post(botPath(sub, "gb", "/api/web/gb"), jsonOf("sub_id" to sub.id, "pool" to pool, "gb" to gb))
    }

    //Докупить слоты устройства
    suspend fun buyDevices(sub: CabinetSub, count: Int): Outcome = act(
        "devices", sub.id, tr("Готово: можно подключить ещё {0}", count),
    ) {
        api.post(botPath(sub, "devices", "/api/web/devices"), jsonOf("sub_id" to sub.id, "count" to count))
    }

    //Отключить, запретить или снова разрешить устройство
    suspend fun device(sub: CabinetSub, d: Device, action: String?): Outcome = act(
        "device:" + d.id,
        sub.id,
        when (action) {
            "remove" -> tr("Устройство отключено")
            "ban" -> tr("Устройство запрещено")
            else -> tr("Устройство снова разрешено")
        },
    ) { deviceCall(sub, api, d, action) }


    //Заморозить
    suspend fun freeze(subId: String, op: String): FreezeResult = scope.async {
        // The request runs in scope, not in the caller's coroutine, so cancelling the caller stops
        // only the wait, not the request.
        freezeCall(op, api, subId)
    }.await()

    //Убрать подписку из кабинета
    suspend fun hide(sub: CabinetSub): Outcome = act("hide", null, tr("Подписка убрана из кабинета")) {
        // Hiding passes null to act where the other calls pass the subscription id.
        api.post("/api/web/sub/hide", jsonOf("sub_id" to sub.id))
    }

    //Посчитать оплату
    suspend fun quote(plan: Plan, promo: String, sub: CabinetSub): Pair<Quote, String> {
        return scope.async { quoteCall(sub, api, plan, promo) }.await()
    }


    //Оформить оплату тарифа
    suspend fun checkout(
        plan: Plan,
        sub: CabinetSub?,
        promo: String,
        useBalance: Boolean,
    ): Outcome = scope.async {
        _busy.value = "checkout"
        try {
            // For example, " promo10 " becomes "PROMO10", and a blank promo is sent as null.
            val promoNorm = promo.trim().uppercase().ifEmpty { null }
            // A null sub counts as non-bot; the flag is kept for afterCheckout.
            val bot = sub?.bot == true
            // Checking sub?.bot again here smart-casts sub to non-null, so sub.id can be read.
            val j = if (sub?.bot == true) {
                api.post(
                    "/api/web/app/bot/checkout",
                    jsonOf(
                        "plan_id" to plan.id,
                        "sub_id" to sub.id,
                        "promo" to promoNorm,
                        "use_balance" to useBalance,
                    ),
                )
            } else {
                // sub_id is null when no subscription is passed.
                api.post(
                    "/api/web/checkout",
                    jsonOf(
                        "kind" to "plan",
                        "plan_id" to plan.id,
                        "sub_id" to sub?.id,
                        "promo" to promoNorm,
                        "use_balance" to useBalance,
                    ),
                )
            }
            // afterCheckout builds the returned Outcome from the response, the bot flag, the plan
            // title and the subscription id.
            afterCheckout(j, bot, plan.title, sub?.id)
        } catch (e: CabinetException) {
            // Only CabinetException is caught; other exceptions reach the caller through await.
            haptic(Haptic.ERROR)
            Outcome(false, e.message, e.code, e.body)
        } finally {
            // _busy is reset on success, failure and cancellation alike.
            _busy.value = null
        }
    }.await()

}
