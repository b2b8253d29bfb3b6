/*
 * Wraps a subscriber portal account: account actions post to its API, and a pending payment is
 * kept in a state flow with at most one watcher coroutine launched in the given scope. watch,
 * onReturn and forgetPayment share payJob and _payment, so a new wait always cancels the previous
 * watcher first.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Абонентский кабинет.
 */
class Cabinet(
    firstUrl: String,
    private val platform: PlatformInfo,
    private val scope: CoroutineScope,
    private val appSubIds: () -> Set<String>,
    private val sendLog: () -> String,
    private val importSub: (String) -> Unit,
    private val onBind: (encoded: String, raw: Boolean) -> String?,
) {
    val api = CabinetApi(platform)
    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Loading)
    /**
     * The current pending order; null means no payment is being awaited, which makes onReturn
     * refresh data instead.
     */
    private val _payment = MutableStateFlow<PaymentWait?>(null)
    private var payJob: Job? = null
    /**
     * While true, onReturn returns at once.
     */
    private var frozen = false

    suspend fun changePassword(old: String, new: String): Outcome =
        act("password", null, tr("Пароль изменён, другие сессии завершены")) {
            api.post("/api/web/password", jsonOf("old" to old, "new" to new))
        }

    suspend fun revokeSession(id: String): Outcome =
        act("session:$id", null, if (id == "all") tr("Остальные сессии завершены") else tr("Сессия завершена")) {
            api.post("/api/web/sessions/revoke", jsonOf("id" to id))
        }

    suspend fun linkTelegram(): String = background("tglink") {
        val l = api.post("/api/web/tg/link")
        // Prefers the "web" link over "tg"; if both are missing the call fails with a
        // CabinetException.
        val url = string(l, "web") ?: string(l, "tg") ?: throw CabinetException(tr("Сервер не дал ссылку"))
        platform.openUrl(url)
    }

    fun addToApp(sub: CabinetSub) = importSub(sub.url)

    /** Импортирует подписки кабинета, которых нет в приложении: только
     *  активные и с непустой ссылкой. Берёт свежий ответ портала, если он
     *  разобрался и в нём есть подписки, иначе — текущее состояние. */
    private suspend fun addMissingSubs(fresh: JsonObject? = null) {
        // A fresh response is ignored if it fails to decode or has no subs, falling back to state;
        // with neither, nothing is imported.
        val cab = fresh
            ?.let { runCatching { api.decode(CabinetState.serializer(), it) }.getOrNull() }
            ?.takeIf { it.subs.isNotEmpty() }
            ?: state
            ?: return
        val own = appSubIds()
        cab.subs.filter { it.active && it.id !in own && it.url.isNotBlank() }
            .forEach { importSub(it.url) }
    }

    private fun watch(w: PaymentWait) {
        // Cancel before launching so two watchers never poll the same or different orders at once.
        payJob?.cancel()
        _payment.value = w
        payJob = scope.launch { watchPayment(w, this@Cabinet) }
    }

    private suspend fun orderStatus(w: PaymentWait, check: Boolean): String =
        if (w.bot) {
            val body = api.post(
                "/api/web/app/bot/order",
                jsonOf("order_id" to w.orderId, "check" to check),
                authed = true,
            )
            string(obj(body, "order") ?: JsonObject(emptyMap()), "status").orEmpty()
        } else {
            val data = api.get("/api/web/order/${w.orderId}")
            string(data, "status").orEmpty()
        }

    /** Возврат на экран: без ожидаемого заказа обновляет данные, если кабинет
     *  загружен; иначе проверяет заказ и, если он выдан или отменён,
     *  перезапускает наблюдение со сдвинутым временем начала. */
    fun onReturn() {
        if (frozen) return
        val wait = _payment.value
        if (wait == null) {
            if (_ui.value is CabinetUi.Ready) refresh()
            return
        }
        scope.launch {
            // A failed status check is dropped silently and leaves the current watcher running.
            val status = runCatching { orderStatus(wait, check = true) }.getOrNull() ?: return@launch
            if (status == "issued" || status == "cancelled")
                // Only issued or cancelled orders restart watching, with startedAt moved back by a
                // fixed amount.
                watch(wait.copy(startedAt = now() - 1_196_000L))
        }
    }

    /** Прекращает наблюдение за заказом и сбрасывает его. */
    fun forgetPayment() { payJob?.cancel(); _payment.value = null }

}
