/*
 * Completes the account sign-in and links a subscription through a one-time pair code. After
 * sign-in, a pending code is posted to the pair endpoint. A "trust" reply is confirmed at once. A
 * "claim" reply is published in _claim, and its code is kept until answerClaim confirms or
 * dismisses it.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class Cabinet(
    val api: CabinetApi,
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
) {
    private var claimCode: String? = null
    private var pairCode: String? = null
    /**
     * Non-null only while a claim reply waits for the user's answer.
     */
    private val _claim = MutableStateFlow<PairInfo?>(null)

    /** После входа: показать состояние кабинета, включить автовход и довести отложенную привязку. */
    private suspend fun signedIn() {
        val state = fetchState()
        show(state)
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
            api.decode(PairInfo.serializer(), obj(d, "pair"))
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

}
