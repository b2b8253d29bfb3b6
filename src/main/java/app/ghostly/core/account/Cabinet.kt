/*
 * Keeps the account cabinet's screen state in StateFlows and loads it through CabinetApi on the
 * given scope. open and refresh run load in one tracked job. load tries the stored session first,
 * then a single auto sign-in with the app's subscription, then an anonymous fetch. It ends in
 * Ready via show, SignedOut or Failed. preview freezes the UI so that later loads are skipped, and
 * request and consumeIntent hand a pending section jump to the UI.
 */
package app.ghostly.core.account

import app.ghostly.core.GhostlyController
import app.ghostly.core.store.FileStore
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject

// Account cabinet: a private auto-login state holder, plus the companion helpers that read sub ids,
// device keys, link targets and user-facing reason texts.
/**
 * Абонентский кабинет.
 *
 * The account ("mini-cabinet"): balance top-up, checkout, trial, orders and subscription transfer.
 * Subscriptions reuse the VPN flow's [refreshSub].
 *
 * haptic is called with Haptic.ERROR when checkout fails.
 */
class Cabinet(
    private val platform: PlatformInfo,
    store: FileStore,
    private val scope: CoroutineScope,
    internal val toast: suspend (String) -> Unit,
    //Событие для хаптики
    internal val haptic: (Haptic) -> Unit,
    private val ghostlySub: () -> String?,
    private val appSubIds: () -> Set<String>,
    private val importSub: (String) -> Unit,
    internal val refreshSub: (String) -> Unit,
    tunnelPort: () -> Int?,
) {
    /**
     * The api receives the port and subscription suppliers themselves, not values read at
     * construction.
     */
    val api = CabinetApi(platform, store).also { it.tunnelPort = tunnelPort; it.subscriptionUrl = ghostlySub }

    internal val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Idle)
    val ui: StateFlow<CabinetUi> = _ui.asStateFlow()
    // Holds the key of the running action, or null when idle; act reads it to turn away a
    // different overlapping action.
    //Ключ текущей операции, null — ничего не выполняется
    /**
     * Null means nothing is running. topup sets it to "topup" and clears it in finally, even on
     * failure.
     */
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy.asStateFlow()
    /**
     * The current pending order; null means no payment is being awaited, which makes onReturn
     * refresh data instead.
     */
    internal val _payment = MutableStateFlow<PaymentWait?>(null)
    val payment: StateFlow<PaymentWait?> = _payment.asStateFlow()
    private val _telegram = MutableStateFlow<TelegramWait?>(null)
    /** Pending Telegram sign-in, waiting for confirmation. */
    val telegram: StateFlow<TelegramWait?> = _telegram.asStateFlow()
    /**
     * Holds the ticket from a login that needs a TOTP code, until totp or cancelTicket clears it.
     */
    private val _ticket = MutableStateFlow<String?>(null)
    /** Ticket for the second (TOTP) step of sign-in. */
    val ticket: StateFlow<String?> = _ticket.asStateFlow()
    /**
     * Non-null only while a claim reply waits for the user's answer.
     */
    private val _claim = MutableStateFlow<PairInfo?>(null)
    val claim: StateFlow<PairInfo?> = _claim.asStateFlow()
    private val _intent = MutableStateFlow<CabinetIntent?>(null)
    val intent: StateFlow<CabinetIntent?> = _intent.asStateFlow()

    /**
     * Computed once from platform.hwid via deviceKey, on first access.
     */
    val deviceId: String by lazy { deviceKey(platform.hwid) }

    /** Текущее состояние кабинета, если он загружен. */
    val state: CabinetState?
        get() = (_ui.value as? CabinetUi.Ready)?.state

    private var autoTried = false
    private var claimCode: String? = null
    /**
     * While true, onReturn returns at once.
     */
    private var frozen = false
    private var loadJob: Job? = null
    /**
     * Every autoSignIn that gets a cabinet link sets or clears this.
     */
    private var pairCode: String? = null
    private var payJob: Job? = null
    private var tgJob: Job? = null

    /**
     * Перейти сразу в секцию. subId — подписка, на экран которой перейти.
     */
    fun request(section: String, subId: String? = null) {
        _intent.value = CabinetIntent(section, subId)
    }
    /** Секция обработана — сбросить. */
    fun consumeIntent() { _intent.value = null }

    /** Заморозить UI в заданном состоянии: open/refresh больше не грузят. */
    fun preview(ui: CabinetUi) { frozen = true; _ui.value = ui }

    /** Загрузить кабинет, если загрузка ещё не идёт. */
    fun open() {
        if (frozen) return
        // While a load is active, open leaves it running so repeated calls share it. refresh
        // instead cancels it and starts a new one.
        if (loadJob?.isActive == true) return
        loadJob = scope.launch { load() }
    }

    fun refresh() {
        if (frozen) return
        loadJob?.cancel()
        loadJob = scope.launch { load() }
    }

    private suspend fun load() {
        val prev = _ui.value
        // A reload from Ready keeps the old screen visible instead of switching to Loading.
        if (prev !is CabinetUi.Ready) _ui.value = CabinetUi.Loading
        var offline = false
        var reason: String? = null
        var needsBot = false

        // 1) Есть сессия — тянем её подписки.
        if (api.hasSession) {
            try {
                val st = fetchState()
                // Only an auth state counts as signed in. Any other state means the session is
                // dead, so it is forgotten and control falls through to auto sign-in.
                if (st.auth) { show(st); return }
                api.forgetSession()
            } catch (e: CabinetException) {
                // With data already shown, a failure restores it and shows the error as a toast.
                // Without it, a non-network error ends in Failed. A network error sets offline,
                // which skips both auto sign-in and the anonymous fetch.
                if (prev is CabinetUi.Ready) { _ui.value = prev; toast(e.message ?: ""); return }
                if (!e.network) { _ui.value = CabinetUi.Failed(e.message ?: ""); return }
                offline = true
            }
        }

        // 2) Сессии нет (или умерла) — пробуем автовход.
        val sub: String? = ghostlySub()
        if (!offline && sub != null && api.autoSignIn && !autoTried) {
            autoTried = true // attempt counts, даже неуспешный — автопопытка единоразовая
            val r = autoSignIn(sub)
            r.state?.let { show(it); return }
            reason = r.why
            needsBot = r.bot
            offline = offline || r.network
        }

        // 3) Иначе — анонимное состояние или пустой вход.
        // На сетевой провал НЕ ходим в сеть: kept-стейта нет, сразу Failed.
        var anon: CabinetState? = null
        // runCatching turns any failure of the anonymous fetch into null, except a cancellation,
        // which ends a load that refresh has replaced before it writes the screen.
        if (!offline) anon = runCatching { fetchState() }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // For example, with no session and no subscription, a successful anonymous fetch gives
        // SignedOut(anon, null, false). If that fetch fails while online, the result is
        // SignedOut(null, null, false). A network failure earlier gives the localized Failed
        // message.
        _ui.value = when {
            anon != null -> CabinetUi.SignedOut(anon, reason, needsBot)
            offline -> CabinetUi.Failed(tr("Нет связи с сервером Ghostly. Проверьте интернет и попробуйте ещё раз"))
            else -> CabinetUi.SignedOut(null, reason, needsBot)
        }
    }

    /*
     * Keeps the cabinet screen in a MutableStateFlow of CabinetUi that starts as Idle and
     * becomes Ready or SignedOut after a state fetch through CabinetApi. reload does the routine
     * refresh, while autoSignIn turns a subscription link into a session and returns an Auto result
     * without touching the flow.
     */

    /** /api/web/app/state → плоский CabinetState. */
    private suspend fun fetchState(): CabinetState {
        val json = api.post("/api/web/app/state", safe = true)
        return api.decode(CabinetState.serializer(), json)
    }

    private fun show(st: CabinetState) { _ui.value = CabinetUi.Ready(st) }

    internal suspend fun reload() {
        // Any failure returns early, so the UI keeps its previous value.
        val st = try { fetchState() }
            catch (_: Throwable) { return }
        if (st.auth) show(st) else signedOutLocally()   // session dropped upstream
    }

    /** Сбрасывает сессию и показывает экран выхода с текущим state, если его удалось получить. */
    private suspend fun signedOutLocally() {
        api.forgetSession()
        // Fetches again with no session, and a failure gives SignedOut(null).
        _ui.value = CabinetUi.SignedOut(try { fetchState() } catch (_: Throwable) { null })
    }

    /** Автовход по ссылке подписки: ссылка кабинета → код приложения → сессия → state. */
    private suspend fun autoSignIn(subUrl: String): Auto {
        // With no subscription id, nothing is requested and an empty Auto comes back.
        val id = subIdOf(subUrl) ?: return Auto()
        val link = try {
            val json = api.post("/sub/$id/cabinet", jsonOf("go" to "cabinet"), safe = true, device = true)
            api.decode(GhostlyAccount.Link.serializer(), json)
        } catch (e: CabinetException) {
            // Network failures carry no message, only the network flag.
            return Auto(why = if (e.network) null else e.message, network = e.network)
        }
        // Pair-код берётся из ссылки кабинета, только если она его несёт.
        pairCode = if (link.pair) CabinetApi.queryParam(link.url, "pair") else null
        if (!link.login) return Auto(why = link.reason ?: "unknown", bot = link.bot)
        val code = CabinetApi.queryParam(link.url, "app") ?: return Auto(why = "unknown", bot = link.bot)
        // Exchange the app code for a session, then load the full state.
        return try {
            val json = api.post("/api/web/app/login", jsonOf("code" to code))
            val loggedIn = api.decode(CabinetState.serializer(), json)
            // If the login reply is not authenticated, the result is "stale" and the state fetch
            // is skipped.
            if (!loggedIn.auth) return Auto(why = "stale", bot = link.bot)
            Auto(state = fetchState())
        } catch (e: CabinetException) { Auto(why = if (e.network) null else e.message, network = e.network, bot = link.bot) }
    }

    /*
     * Handles account sign-in, two-factor login and registration, posting through CabinetApi and
     * publishing the results into state flows. signInWithSubscription sets a busy marker for its run
     * and always clears it. When login returns a 2FA ticket, totp must use it, and cancelTicket drops
     * it.
     */

    /** Автовход по ссылке подписки. */
    fun signInWithSubscription(): Job = scope.launch {
        // With no subscription link the job ends at once and never touches busy.
        val sub = ghostlySub() ?: return@launch
        _busy.value = "auto"
        try {
            api.autoSignIn = true
            val r = autoSignIn(sub)
            if (r.state != null) {
                show(r.state)
                haptic(Haptic.SUCCESS)
            } else {
                // Reuses the anon value if the UI is already signed out. Otherwise it fetches
                // state, and a failed fetch gives null instead of aborting.
                val anon = (_ui.value as? CabinetUi.SignedOut)?.anon
                    ?: runCatching { fetchState() }.getOrNull()
                _ui.value = CabinetUi.SignedOut(anon, r.why, r.bot)
                toast(Companion.reasonText(r.why, r.bot) ?: tr("Не получилось войти автоматически"))
            }
        } finally { _busy.value = null }
    }

    /** Вход в существующий аккаунт. */
    suspend fun login(login: String, password: String): String? = background("login") {
        val r = api.post("/api/web/login", jsonOf(
            "login" to login.trim(), "password" to password,
        ))
        // Only an explicit true asks for 2FA. False or a missing field completes sign-in.
        if (r.bool("need_totp") == true) {
            _ticket.value = r.string("ticket")
        } else {
            signedIn()
        }
    }

    /** Второй шаг 2FA. */
    suspend fun totp(code: String): String? = background("login") {
        val t = _ticket.value ?: throw CabinetException(tr("Начните вход заново"))
        api.post("/api/web/login/totp", jsonOf("ticket" to t, "code" to code.trim()))
        // Cleared only after the post returns, so if it throws the ticket stays for another try.
        _ticket.value = null
        signedIn()
    }

    fun cancelTicket() { _ticket.value = null }

    /** Регистрация нового аккаунта. */
    suspend fun register(login: String, password: String): String? = background("login") {
        api.post("/api/web/register", jsonOf(
            "login" to login.trim(), "password" to password, "consent" to true,
        ))
        signedIn()
    }

    /*
     * Runs a Telegram sign-in: telegram() asks the API to start a login, publishes it through the
     * telegram flow, opens the link, then polls every two seconds until the server answers or the
     * login's ttl runs out. A confirmed login either stores a TOTP ticket for a second step or calls
     * signedIn(). Denials and errors are reported through toast. cancelTelegram() stops the polling
     * job and clears the pending state.
     */

    fun telegram() {
        // Cancelling the previous job first keeps at most one sign-in polling at a time.
        tgJob?.cancel()
        tgJob = scope.launch {
            val login = try {
                api.decode(
                    TgLogin.serializer(),
                    api.post("/api/web/tg/login/start")
                )
            } catch (err: CabinetException) {
                toast(err.message ?: ""); return@launch
            }
            _telegram.value = TelegramWait(login)
            // Open the link in Telegram and poll until the user confirms there.
            openTelegram()
            // ttl is read as seconds, so a ttl of 120 puts the deadline 120000 ms after now.
            val deadline = now() + login.ttl * 1000L
            try {
            while (isActive && now() < deadline) {
                delay(2000)
                val r = try {
                    api.post(
                        "/api/web/tg/login/poll",
                        jsonOf("code" to login.code, "poll" to login.poll),
                        safe = true
                    )
                } catch (err: CabinetException) {
                    // Network errors are retried on the next tick until the deadline, while any
                    // other error ends the sign-in.
                    if (err.network) continue
                    toast(err.message ?: ""); return@launch
                }
                val status = string(r, "status")
                if (status == "pending") continue
                if (status == "denied") { toast(tr("Вход отклонён в Telegram")); return@launch }
                if (status == "ok") {
                    if (bool(r, "need_totp") == true) _ticket.value = string(r, "ticket") else signedIn()
                    return@launch
                }
                // Any other status: the sign-in link has expired
                toast(tr("Ссылка для входа устарела, попробуйте ещё раз")); return@launch
            }
            } finally {
                // Runs on every exit, including return, cancellation and a silent timeout, so the
                // pending state never outlives the job.
                _telegram.value = null
            }
        }
    }

    fun openTelegram() {
        // Does nothing when no login is pending, and uses the tg link only when web is blank.
        val lg = _telegram.value?.login ?: return
        platform.openUrl(if (lg.web.isNotBlank()) lg.web else lg.tg)
    }
    fun cancelTelegram() {
        tgJob?.cancel(); _telegram.value = null
    }

    /*
     * Completes the account sign-in and links a subscription through a one-time pair code. After
     * sign-in, a pending code is posted to the pair endpoint. A "trust" reply is confirmed at once. A
     * "claim" reply is published in _claim, and its code is kept until answerClaim confirms or
     * dismisses it.
     */

    /** После входа: показать состояние кабинета, включить автовход и довести отложенную привязку. */
    private suspend fun signedIn() {
        show(fetchState())
        haptic(Haptic.SUCCESS)
        api.autoSignIn = true
        pairAfterSignIn()
    }

    /** Отложенный код привязки: "claim" ждёт ответа пользователя, "trust" подтверждается сразу. */
    private suspend fun pairAfterSignIn() {
        val code = pairCode ?: return
        // The code is cleared before the request, so a failed post or decode drops it instead of
        // sending it again later.
        pairCode = null
        val info = runCatching {
            val d = api.post("/api/web/app/pair", jsonOf("code" to code))
            api.decode(PairInfo.serializer(), obj(d, "pair") ?: return)
        }.getOrNull() ?: return
        // Replies of any other kind are ignored, and a failed trust confirmation is swallowed
        // silently.
        when (info.kind) {
            "claim" -> { claimCode = code; _claim.value = info }
            "trust" -> runCatching { api.post("/api/web/app/pair", jsonOf("code" to code, "confirm" to true)) }
        }
    }

    fun answerClaim(yes: Boolean): Job = scope.launch {
        // The claim is cleared before the answer is checked, so a "no" or a repeated call leaves
        // nothing to confirm.
        val code = claimCode
        _claim.value = null
        claimCode = null
        if (!yes || code == null) return@launch
        runCatching { api.post("/api/web/app/pair", jsonOf("code" to code, "confirm" to true)) }
            .onSuccess { toast(tr("Подписка привязана к аккаунту")); reload() }
            .onFailure { toast(it.message ?: "") }
    }

    /*
     * Runs account actions on the supplied coroutine scope and publishes their progress through state
     * flows: a UI state, the key of the running action, and a ticket. Each action sets the busy key,
     * calls the API, and always clears the key in finally. act adds the user-facing steps: a reload, a
     * subscription refresh, haptics and a toast. logout drops the local session whatever the server
     * answers.
     */

    fun logout(): Job = scope.launch {
        _busy.value = "logout"
        try {
            // POST logout.
            runCatching { api.post("/api/web/logout") }
            // Wipe the local session regardless of the server response.
            api.forgetSession()
            api.autoSignIn = false
            _ticket.value = null
            // The signed-out state carries freshly fetched state, or null if that fetch throws, so
            // the fetch cannot make logout fail.
            _ui.value = CabinetUi.SignedOut(runCatching { fetchState() }.getOrNull())
        } finally {
            _busy.value = null
        }
    }

    // Returns null on success, or after an error haptic the exception message (empty if absent);
    // exceptions other than CabinetException propagate.
    private suspend fun background(key: String, block: suspend () -> Unit): String? = scope.async {
        _busy.value = key
        try {
            block()
            null
        } catch (e: CabinetException) {
            haptic(Haptic.ERROR)
            e.message ?: ""
        } finally {
            _busy.value = null
        }
    }.await()

    private suspend fun act(
        key: String,
        subId: String?,
        done: String?,
        call: suspend () -> JsonObject,
    ): Outcome = scope.async {
        // Reject a new action while a different one is still running.
        if (_busy.value != null && _busy.value != key) {
            return@async Outcome(
                false,
                tr("\u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435, \u043f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u0435\u0449\u0451 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0442\u0441\u044f"),
            )
        }
        _busy.value = key
        try {
            val data = call()
            // The nested result message wins over the top-level message, which wins over done;
            // e.g. {"message":"ok"} yields ok.
            val msg = data.obj("result")?.string("message")
                ?: data.string("message")
                ?: done
            // The reload runs before the subscription refresh, haptic and toast, so those follow
            // fresh data; a CabinetException thrown here still yields a failed Outcome.
            reload()
            subId?.let { refreshSub(it) }
            haptic(Haptic.SUCCESS)
            msg?.let { toast(it) }
            Outcome(true, msg, null, data)
        } catch (e: CabinetException) {
            haptic(Haptic.ERROR)
            Outcome(false, e.message, e.code, e.body)
        } finally {
            _busy.value = null
        }
    }.await()

    // Subscriptions flagged bot use the bot endpoint, e.g. extend gives /api/web/app/bot/extend;
    // all others use site.
    private fun botPath(sub: CabinetSub, bot: String, site: String): String =
        if (sub.bot) "/api/web/app/bot/$bot" else site

    // days feeds both the request body and the plural form in the fallback success message.
    suspend fun extend(sub: CabinetSub, days: Int): Outcome =
        act(
            "extend",
            sub.id,
            tr(
                "\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043f\u0440\u043e\u0434\u043b\u0435\u043d\u0430 \u043d\u0430 {0} {1}",
                days,
                L10n.plural(days, "\u0434\u0435\u043d\u044c", "\u0434\u043d\u044f", "\u0434\u043d\u0435\u0439"),
            ),
        ) {
            api.post(
                botPath(sub, "extend", "/api/web/extend"),
                jsonOf("sub_id" to sub.id, "days" to days),
            )
        }

    /*
     * Runs the account cabinet's purchase, device, freeze, hide, quote and checkout requests as
     * suspend functions that post JSON through api. Most calls go through act with an operation key,
     * the subscription id and a localized success message. freeze, quote and checkout run inside the
     * shared scope with async and wait for the result. checkout sets _busy to its key for the whole
     * request and clears it afterwards.
     */

    // ── Покупки ────────────────────────────────────────────────────
    //Докупить ГБ на пул
    suspend fun buyGb(sub: CabinetSub, pool: String?, gb: Int): Outcome = act(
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
    suspend fun device(sub: CabinetSub, d: Device, action: String): Outcome = act(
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
    suspend fun quote(plan: Plan, promo: String, sub: CabinetSub?): Pair<Quote?, String> {
        return scope.async { quoteCall(sub, api, plan, promo) }.await().let { it.first to it.second.orEmpty() }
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

    /*
     * Runs account actions against CabinetApi and reports each one as an Outcome, with toast and
     * haptic feedback. Checkout replies either hand off to an external payment page, after a
     * PaymentWait is registered through watch, or are treated as already settled, which reloads state
     * and refreshes subscriptions. topup runs inside the injected scope via async and
     * await. busy names the action in progress.
     */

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
            return Outcome(true, tr("Откроется страница оплаты. После оплаты возвращайтесь сюда"), data = j)
        }
        reload(); subId?.let { refreshSub(it) }
        addMissingSubs(); haptic(Haptic.SUCCESS); toast(tr("Оплачено. Подписка уже обновилась")); return Outcome(true, data = j)
    }

    suspend fun trial(): Outcome = act("trial", null, tr("Пробный период включён. Подписка уже в приложении")) {
        val j = api.post("/api/web/trial"); addMissingSubs(j); j
    }

    suspend fun cancelOrder(order: Order, bot: Boolean): Outcome = act("cancel:${order.id}", null, tr("Заказ отменён")) {
        // Bot orders go to the bot endpoint and web orders to the order's own path.
        cancelOrderCall(bot, order)
    }

    fun payOrder(order: Order, bot: Boolean) {
        // An order without a url is ignored silently.
        val url = order.url ?: return
        watch(PaymentWait(order.id, bot, order.title ?: tr("Заказ"), order.amount, url))
        platform.openUrl(url)
    }

    suspend fun claimTransfer(code: String): Outcome = act("claim", null, tr("Подписка перешла на ваш аккаунт")) {
        // The code is trimmed so that surrounding whitespace from a paste is not sent.
        val j = api.post("/api/web/transfer/claim", jsonOf("code" to code.trim())); addMissingSubs(j); j
    }

    /*
     * Wraps a subscriber portal account: account actions post to its API, and a pending payment is
     * kept in a state flow with at most one watcher coroutine launched in the given scope. watch,
     * onReturn and forgetPayment share payJob and _payment, so a new wait always cancels the previous
     * watcher first.
     */

    suspend fun changePassword(old: String, new: String): Outcome =
        act("password", null, tr("Пароль изменён, другие сессии завершены")) {
            api.post("/api/web/password", jsonOf("old" to old, "new" to new))
        }

    suspend fun revokeSession(id: String): Outcome =
        act("session:$id", null, if (id == "all") tr("Остальные сессии завершены") else tr("Сессия завершена")) {
            api.post("/api/web/sessions/revoke", jsonOf("id" to id))
        }

    suspend fun linkTelegram(): String? = background("tglink") {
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
    internal suspend fun addMissingSubs(fresh: JsonObject? = null) {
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
        payJob = scope.launch { watchPayment(this@Cabinet, w) }
    }

    internal suspend fun orderStatus(w: PaymentWait, check: Boolean): String =
        if (w.bot) {
            val body = api.post(
                "/api/web/app/bot/order",
                jsonOf("order_id" to w.orderId, "check" to check),
                safe = true,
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

    /*
     * Turns account-related links, URLs and server reason codes into values the app can act on or show
     * to the user. All members are stateless companion functions and can be called in any order, with
     * no instance needed. linkTarget routes a link by scheme, then host, then fragment, and returns an
     * action plus an optional sub id. subIdOf pulls a sub id out of a URL, and reasonText maps reason
     * codes to translated messages through tr.
     */

    /** Outcome of the local auto-login check: state, reason code, bot origin and network use. */
    private data class Auto(
        val state: CabinetState? = null,
        val why: String? = null,
        val bot: Boolean = false,
        val network: Boolean = false,
    )

    /**
     * Members live in the companion, so callers use them as Cabinet.subIdOf(...) and similar
     * without building a Cabinet.
     */
    companion object {

        private const val BOT = "samplevpnbot"
        private const val WATCH_MS = 1200000L

        /**
         * Delegates to GhostlyController.now(), so this file and the controller share one clock.
         */
        fun now(): Long = GhostlyController.now()

        /** Last path segment of [url] (without query and fragment) if it looks like a sub id. */
        fun subIdOf(url: String): String? {
            val s = url.substringBefore('#').substringBefore('?').trimEnd('/').substringAfterLast('/')
            // matches needs the whole segment to fit, so "sub_" must be followed by 6 to 48
            // letters, digits or underscores. For example, "sub_abc" fails because it has only 3.
            return if (Regex("sub_[A-Za-z0-9_]{6,48}").matches(s)) s else null
        }

        /** Short, stable key of a device: the first 12 hex chars of the SHA-256 of its hwid. */
        fun deviceKey(hwid: String): String = Sha256.hex(hwid).take(12)

        /**
         * Maps an app link, a link on one of our domains or a Telegram bot link to an action
         * ("cabinet", "renew", "topup") and an optional sub id; null if the link is not ours.
         */
        fun linkTarget(url: String): Pair<String, String?>? {
            // The trimmed original u keeps its case for later slicing. The lowercased copy is used
            // only for scheme and keyword checks.
            val u = url.trim()
            // Locale.ROOT keeps lowercasing the same on every device locale.
            val low = u.lowercase(Locale.ROOT)
            if (low.startsWith("ghostly://")) {
                return when (low.removePrefix("ghostly://").substringBefore('?').substringBefore('/').substringBefore('#')) {
                    "account", "paid", "cabinet" -> "cabinet" to null
                    "renew" -> "renew" to null
                    "topup" -> "topup" to null
                    else -> null
                }
            }
            // Any scheme other than ghostly or http(s) is never treated as ours.
            if (!low.startsWith("https://") && !low.startsWith("http://")) return null
            val host = GhostlyDomains.hostOf(u)
            if (host == "t.me" || host == "telegram.me") {
                // First path segment is the bot name.
                val botName = u.substringAfter("://").substringAfter('/').substringBefore('?').substringBefore('/')
                    .lowercase(Locale.ROOT)
                // The start=renew test runs on the whole lowercased link. Any other bot, or a link
                // without that text, returns null here and never reaches the domain check.
                return if (botName == "ghostlyvpnrubot" && low.contains("start=renew")) "renew" to null else null
            }
            // The fragment rules below apply only to hosts GhostlyDomains accepts. The path and
            // query are ignored.
            if (!GhostlyDomains.isOurs(u)) return null
            // The fragment is read from the original-case u and is empty when there is no '#'.
            // Example: "#renew=sub_abc123&x=1" yields the sub id "sub_abc123". "#renew=" yields
            // renew with a null id.
            val frag = u.substringAfter('#', "")
            if (frag.startsWith("renew=")) {
                val subId = frag.removePrefix("renew=").substringBefore('&')
                return "renew" to (if (subId.isNotBlank()) subId else null)
            }
            // Bare "renew" and "cabinet" must match exactly and are case-sensitive, so "#Renew"
            // returns null.
            if (frag == "renew") return "renew" to null
            if (frag == "cabinet") return "cabinet" to null
            return null
        }

        /** User-facing text for a server reason code; unknown codes are shown as they are. */
        fun reasonText(why: String?, bot: Boolean): String? = when (why) {
            // A null code gives null text, so the caller can show nothing. "no_device_id" and
            // "device_not_registered" use the same text, as do "no_owner" and "ambiguous". bot
            // only changes the "unknown"/"stale" text. Any other code falls through to the raw
            // code itself.
            null -> null
            "no_device_id" -> tr("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u043b\u043e \u044d\u0442\u0443 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0435\u0451 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430")
            "not_first_device" -> tr("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0443 \u0441\u043d\u0430\u0447\u0430\u043b\u0430 \u0434\u043e\u0431\u0430\u0432\u0438\u043b\u0438 \u043d\u0430 \u0434\u0440\u0443\u0433\u043e\u043c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0435. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u043e\u0434\u0438\u043d \u0440\u0430\u0437, \u0438 \u0434\u0430\u043b\u044c\u0448\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0431\u0443\u0434\u0435\u0442 \u0432\u0445\u043e\u0434\u0438\u0442\u044c \u0441\u0430\u043c\u043e")
            "rate" -> tr("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u043f\u043e\u043f\u044b\u0442\u043e\u043a. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u043f\u0430\u0440\u0443 \u043c\u0438\u043d\u0443\u0442")
            "totp" -> tr("\u0423 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430 \u0434\u0432\u0443\u0445\u044d\u0442\u0430\u043f\u043d\u0430\u044f \u0437\u0430\u0449\u0438\u0442\u0430: \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u043f\u043e \u043b\u043e\u0433\u0438\u043d\u0443 \u0438 \u043a\u043e\u0434\u0443")
            "device_not_registered" -> tr("\u041f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0435\u0449\u0451 \u043d\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u043b\u043e \u044d\u0442\u0443 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0435\u0451 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430")
            "no_owner" -> tr("\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u043d\u044f\u0442\u044c, \u0447\u0435\u0439 \u044d\u0442\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 Telegram \u0438\u043b\u0438 \u043f\u043e \u043b\u043e\u0433\u0438\u043d\u0443")
            "revoked" -> tr("\u042d\u0442\u0430 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043e\u0442\u043e\u0437\u0432\u0430\u043d\u0430. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0432 \u0430\u043a\u043a\u0430\u0443\u043d\u0442, \u0447\u0442\u043e\u0431\u044b \u0443\u0437\u043d\u0430\u0442\u044c \u043f\u043e\u0434\u0440\u043e\u0431\u043d\u043e\u0441\u0442\u0438")
            "unknown_sub" -> tr("\u0421\u0435\u0440\u0432\u0435\u0440 \u043d\u0435 \u0437\u043d\u0430\u0435\u0442 \u044d\u0442\u0443 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0443")
            "ambiguous" -> tr("\u041d\u0435 \u043f\u043e\u043b\u0443\u0447\u0438\u043b\u043e\u0441\u044c \u043f\u043e\u043d\u044f\u0442\u044c, \u0447\u0435\u0439 \u044d\u0442\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442. \u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 Telegram \u0438\u043b\u0438 \u043f\u043e \u043b\u043e\u0433\u0438\u043d\u0443")
            "unknown", "stale" ->
                if (bot) tr("\u041f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u0438\u0437 Telegram-\u0431\u043e\u0442\u0430: \u0432\u043e\u0439\u0434\u0438\u0442\u0435 \u0447\u0435\u0440\u0435\u0437 Telegram")
                else tr("\u0412\u043e\u0439\u0434\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0443\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u043e\u0439")
            else -> why
        }
    }
}
