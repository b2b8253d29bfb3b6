/*
 * Keeps the account cabinet's screen state in StateFlows and loads it through CabinetApi on the
 * given scope. open and refresh run load in one tracked job. load tries the stored session first,
 * then a single auto sign-in with the app's subscription, then an anonymous fetch. It ends in
 * Ready via show, SignedOut or Failed. preview freezes the UI so that later loads are skipped, and
 * request and consumeIntent hand a pending section jump to the UI.
 */
package app.ghostly.core.account

import app.ghostly.core.store.FileStore
import app.ghostly.core.vpn.Haptic
import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Cabinet(
    private val platform: PlatformInfo,
    store: FileStore,
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
    private val ghostlySub: () -> String?,
    private val appSubIds: () -> Set<String>,
    private val importSub: (String) -> Unit,
    private val refreshSub: (String) -> Unit,
    tunnelPort: () -> Int,
) {
    /**
     * The api receives the port and subscription suppliers themselves, not values read at
     * construction.
     */
    val api = CabinetApi(platform, store).also { it.tunnelPort = tunnelPort; it.subscriptionUrl = ghostlySub }

    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Idle)
    val ui: StateFlow<CabinetUi> = _ui.asStateFlow()
    private val _busy = MutableStateFlow<String?>(null)
    val busy: StateFlow<String?> = _busy.asStateFlow()
    private val _payment = MutableStateFlow<PaymentWait?>(null)
    val payment: StateFlow<PaymentWait?> = _payment.asStateFlow()
    private val _telegram = MutableStateFlow<TelegramWait?>(null)
    val telegram: StateFlow<TelegramWait?> = _telegram.asStateFlow()
    private val _ticket = MutableStateFlow<String?>(null)
    val ticket: StateFlow<String?> = _ticket.asStateFlow()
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
    private var frozen = false
    private var loadJob: Job? = null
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
        val g: String? = ghostlySub()
        if (!offline && g != null && api.autoSignIn && !autoTried) {
            autoTried = true // attempt counts, даже неуспешный — автопопытка единоразовая
            val r = autoSignIn(g)
            r.state?.let { show(it); return }
            reason = r.why
            needsBot = r.bot
            offline = offline || r.network
        }

        // 3) Иначе — анонимное состояние или пустой вход.
        // На сетевой провал НЕ ходим в сеть: kept-стейта нет, сразу Failed.
        var anon: CabinetState? = null
        // runCatching turns any failure of the anonymous fetch into null.
        if (!offline) anon = runCatching { fetchState() }.getOrNull()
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

    companion object {
        private const val BOT = "samplevpnbot"
        private const val WATCH_MS = 1200000L
    }
}
