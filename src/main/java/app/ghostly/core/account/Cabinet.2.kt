/*
 * Keeps the cabinet screen in a MutableStateFlow of CabinetUi that starts as SignedOutPending and
 * becomes Ready or SignedOut after a state fetch through CabinetApi. reload does the routine
 * refresh, while autoSignIn turns a subscription link into a session and returns an Auto result
 * without touching the flow.
 */
package app.ghostly.core.account

import kotlinx.coroutines.flow.MutableStateFlow

internal class Cabinet {

    /**
     * Every autoSignIn that gets a cabinet link sets or clears this.
     */
    private var pairCode: String? = null
    private val api = CabinetApi()
    internal val _ui = MutableStateFlow<CabinetUi>(CabinetUi.SignedOutPending)

    /** /api/web/app/state → плоский CabinetState. */
    private suspend fun fetchState(): CabinetState {
        val json = api.post("/api/web/app/state", authed = true)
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
            val json = api.post("/sub/$id/cabinet", jsonOf("go" to "cabinet"), authed = true, tunnelFallback = true)
            api.decode(GhostlyAccount.Link.serializer(), json)
        } catch (e: CabinetException) {
            // Network failures carry no message, only the network flag.
            return Auto(err = if (e.network) null else e.message, network = e.network)
        }
        // Pair-код берётся из ссылки кабинета, только если она его несёт.
        pairCode = if (link.pair) CabinetApi.queryParam(link.url, "pair") else null
        if (!link.login) return Auto(err = link.reason ?: "unknown", bot = link.bot)
        val code = CabinetApi.queryParam(link.url, "app") ?: return Auto(err = "unknown", bot = link.bot)
        // Exchange the app code for a session, then load the full state.
        return try {
            val json = api.post("/api/web/app/login", jsonOf("code" to code))
            val loggedIn = api.decode(CabinetState.serializer(), json)
            // If the login reply is not authenticated, the result is "stale" and the state fetch
            // is skipped.
            if (!loggedIn.auth) return Auto(err = "stale", bot = link.bot)
            val state = fetchState()
            Auto(state = state)
        } catch (e: CabinetException) { Auto(err = if (e.network) null else e.message, network = e.network, bot = link.bot) }
    }

}
