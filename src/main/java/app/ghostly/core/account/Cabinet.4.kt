/*
 * Runs a Telegram sign-in: telegram() asks the API to start a login, publishes it through the
 * telegram flow, opens the link, then polls every two seconds until the server answers or the
 * login's ttl runs out. A confirmed login either stores a TOTP ticket for a second step or calls
 * signedIn(). Denials and errors are reported through toast. cancelTelegram() stops the polling
 * job and clears the pending state.
 */
package app.ghostly.core.account

import app.ghostly.core.vpn.PlatformInfo
import app.ghostly.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Cabinet(
    val api: CabinetApi,
    private val store: CabinetStore,
    private val platform: PlatformInfo,
    private val push: GhostlyPush,
    private val scope: CoroutineScope,
    internal val toast: suspend (String) -> Unit = {}
) {
    private val _telegram = MutableStateFlow<TelegramWait?>(null)
    /** Pending Telegram sign-in, waiting for confirmation. */
    val telegram: StateFlow<TelegramWait?> = _telegram
    /** Ticket for the second (TOTP) step of sign-in. */
    private val _ticket = MutableStateFlow<String?>(null)
    private var tgJob: Job? = null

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
                        auth = true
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
}
