/*
 * Handles account sign-in, two-factor login and registration, posting through CabinetApi and
 * publishing the results into state flows. signInWithSubscription sets a busy marker for its run
 * and always clears it. When login returns a 2FA ticket, totp must use it, and cancelTicket drops
 * it.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.Haptic
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class Cabinet(
    private val scope: CoroutineScope,
    private val toast: suspend (String) -> Unit,
    private val haptic: (Haptic) -> Unit,
    private val ghostlySub: () -> String?,
    val api: CabinetApi = CabinetApi(),
) {
    /**
     * Starts as Signed(null) before any sign-in completes.
     */
    private val _ui = MutableStateFlow<CabinetUi>(CabinetUi.Signed(null))
    private val _busy = MutableStateFlow<String?>(null)
    /**
     * Holds the ticket from a login that needs a TOTP code, until totp or cancelTicket clears it.
     */
    private val _ticket = MutableStateFlow<String?>(null)

    /** Автовход по ссылке подписки. */
    fun signInWithSubscription(): Job = scope.launch {
        // With no subscription link the job ends at once and never touches busy.
        val sub = ghostlySub() ?: return@launch
        _busy.value = "auto"
        try {
            api.setAutoSignIn(true)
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

}
