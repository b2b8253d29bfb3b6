/*
 * Runs account actions on the supplied coroutine scope and publishes their progress through state
 * flows: a UI state, the key of the running action, and a ticket. Each action sets the busy key,
 * calls the API, and always clears the key in finally. act adds the user-facing steps: a reload, a
 * subscription refresh, haptics and a toast. logout drops the local session whatever the server
 * answers.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class Cabinet(
    scope: CoroutineScope,
    toast: suspend (String) -> Unit = {},
    refreshSub: (String) -> Unit,
    haptic: (Haptic) -> Unit,
) {
    // Every request in this class goes through this one client, created in website auth mode.
    val api = CabinetApi(mode = AuthMode.WEBSITE)

    private val scope: CoroutineScope = scope
    internal val toast: suspend (String) -> Unit = toast
    internal val refreshSub: (String) -> Unit = refreshSub
    internal val haptic: (Haptic) -> Unit = haptic

    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Loading)

    // Holds the key of the running action, or null when idle; act reads it to turn away a
    // different overlapping action.
    private val _busy = MutableStateFlow<String?>(null)

    private val _ticket = MutableStateFlow<String?>(null)

    fun logout(): Job = scope.launch {
        _busy.value = "logout"
        try {
            // POST logout.
            runCatching { api.post("/api/web/logout") }
            // Wipe the local session regardless of the server response.
            api.forgetSession()
            api.setAutoSignIn(false)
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

}
