/*
 * Stand-in for the Ghostly web backend: its in-memory state and every route the app's CabinetApi
 * calls (site and bot routes alike), the subscription feed /sub/<id> and the telemetry intake
 * /api/web/app/q. It answers in the JSON shapes the client decodes, an error as a non-2xx status with
 * {"error", "code"}. The session is set as "Set-Cookie: =<token>" and read from the bare Cookie
 * values, because the client's cookie names are blank.
 *
 * Two parts never complete by design: the billing stand-in (a purchase that needs money gets an
 * order and a redirect to /pay/<id>, a page that takes no money, so the order stays "awaiting"
 * until it is cancelled; only a test may set an order's status to "paid", after which the order is
 * provisioned and "issued"), and the Telegram stand-in (the "web" link of a Telegram login or link
 * is the page /tg/confirm/<code> of this server: opening it stands for the tap of one Telegram user,
 * [Seed.TG_USER] unless ?user= names another). A trial or a purchase without a session makes a
 * guest account and signs it in; an anonymous trial is given once per client address.
 * It keeps nothing on disk, sends no mail or Telegram message, counts no real traffic, limits no
 * request rate and has no admin side.
 */
package app.ghostly.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.io.Closeable
import java.security.MessageDigest

/** A refusal: answered as [status] with {"error": message, "code": code} plus [extra]. */
internal class Refusal(val status: Int, val code: String, message: String, val extra: Map<String, String> = emptyMap()) : Exception(message)

/**
 * The backend replacement. [start] serves it on 127.0.0.1:[port] (0 = a free port); the state
 * below is reachable for seeding and checks, under [edit].
 */
class Backend(port: Int = 0) : Closeable {
    private val lock = Any()
    private val http = TinyHttpServer(port, ::handle)
    private val feed = Feed()

    /** The port bound at construction (a free one for port 0). */
    val port: Int get() = http.port
    /** "http://127.0.0.1:<port>"; links in answers use the request's Host header instead when given. */
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** The loopback port the first server of every feed points at (it holds connections open). */
    val proxyPort: Int get() = feed.proxyPort

    /** Accounts by id. */
    val accounts = linkedMapOf<String, WebAccount>()
    /** Live sessions by token. */
    val sessions = linkedMapOf<String, WebSession>()
    /** Subscriptions by id. */
    val subs = linkedMapOf<String, WebSub>()
    /** Orders by id. */
    val orders = linkedMapOf<String, WebOrder>()
    private val batches = mutableListOf<JsonObject>()
    /** Telemetry batches posted to /api/web/app/q, oldest first. */
    val telemetry: List<JsonObject> get() = synchronized(lock) { batches.toList() }

    private class Pending(val accountId: String, val until: Long)
    private class PairCode(val kind: String, val subId: String, val deviceId: String, val until: Long)
    private class TgCode(val poll: String, val linkFor: String?, val until: Long) { var user: String? = null }

    private val tickets = mutableMapOf<String, Pending>()
    private val appCodes = mutableMapOf<String, Pending>()
    private val pairs = mutableMapOf<String, PairCode>()
    private val transfers = mutableMapOf<String, String>()
    private val tgCodes = mutableMapOf<String, TgCode>()
    /** Client addresses whose anonymous trial made a guest account. */
    private val trialAddresses = mutableSetOf<String>()

    /** Starts the HTTP server and the proxy listener. */
    fun start(): Backend { feed.start(); http.start(); return this }

    override fun close() { http.close(); feed.close() }

    /** Runs [block] under the state lock. */
    fun <T> edit(block: Backend.() -> T): T = synchronized(lock) { block() }

    /** Seeds an account with no money; with [totpSecret] (Base32) its login takes a second step. */
    fun addAccount(login: String, password: String, totpSecret: String? = null): WebAccount = edit {
        WebAccount(newId("acc_"), login, password, totpSecret, guest = false).also { accounts[it.id] = it }
    }

    /** Seeds a subscription of [owner] (null = no account owns it) running [days] from now
     *  (negative = already expired). */
    fun addSubscription(owner: WebAccount?, days: Int = 30, bot: Boolean = false, devices: Int = Seed.DEVICES, planId: String = "m1"): WebSub = edit {
        newSub(owner?.id, Seed.plans.first { it.id == planId }, bot).also {
            it.expiry = now() + days * DAY_MS
            it.devices = devices
        }
    }

    // ── HTTP ───────────────────────────────────────────────────────────

    private inner class Call(val req: HttpRequest) {
        val base: String = req.header("host")?.let { "http://$it" } ?: baseUrl
        val body: JsonObject by lazy {
            if (req.body.isEmpty()) JsonObject(emptyMap())
            else runCatching { Json.parseToJsonElement(req.body.decodeToString()) as JsonObject }
                .getOrElse { throw Refusal(400, "bad_request", "Неверный запрос") }
        }
        var session: WebSession? = req.cookies.firstNotNullOfOrNull { sessions[it] }?.also {
            it.last = now() / 1000
            it.ua = req.header("user-agent").orEmpty()
        }
        var cookie: String? = null
        val account: WebAccount? get() = session?.let { accounts[it.accountId] }

        fun account(): WebAccount = account ?: throw Refusal(401, "auth", "Войдите в аккаунт")
        fun str(k: String): String? = (body[k] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }
        fun int(k: String): Int? = (body[k] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()?.toInt()
        fun flag(k: String): Boolean = (body[k] as? JsonPrimitive)?.booleanOrNull == true
        fun ok(json: JsonObject = buildJsonObject { put("ok", true) }) =
            HttpResponse(200, json.toString().toByteArray(), setCookie = cookie)
    }

    private fun handle(req: HttpRequest): HttpResponse = synchronized(lock) {
        settlePaid()
        val c = Call(req)
        try {
            route(c, req.path.trimEnd('/'))
        } catch (r: Refusal) {
            val json = buildJsonObject {
                put("ok", false); put("error", r.message); put("code", r.code)
                r.extra.forEach { (k, v) -> put(k, v) }
            }
            HttpResponse(r.status, json.toString().toByteArray(), setCookie = c.cookie)
        }
    }

    private fun route(c: Call, p: String): HttpResponse {
        val seg = p.split('/')
        return when {
            p == "/api/web/app/state" -> c.ok(state(c))
            p == "/api/web/register" -> register(c)
            p == "/api/web/login" -> login(c)
            p == "/api/web/login/totp" -> loginTotp(c)
            p == "/api/web/logout" -> { c.session?.let { sessions.remove(it.token) }; c.ok() }
            p == "/api/web/password" -> password(c)
            p == "/api/web/sessions/revoke" -> revoke(c)
            p == "/api/web/trial" -> trial(c)
            p == "/api/web/extend" -> extend(c, false)
            p == "/api/web/app/bot/extend" -> extend(c, true)
            p == "/api/web/gb" -> buyGb(c, false)
            p == "/api/web/app/bot/gb" -> buyGb(c, true)
            p == "/api/web/devices" -> buyDevices(c, false)
            p == "/api/web/app/bot/devices" -> buyDevices(c, true)
            p == "/api/web/app/bot/device" -> device(c, true, c.str("act"))
            p.startsWith("/api/web/device/") -> device(c, false, seg.last())
            p == "/api/web/sub/hide" -> hide(c)
            p == "/api/web/transfer/new" -> transferNew(c, false)
            p == "/api/web/app/bot/transfer" -> transferNew(c, true)
            p == "/api/web/transfer/claim" -> claim(c)
            p == "/api/web/promo" -> c.ok(quote(c, plan(c.str("plan_id")), c.str("code")).second)
            p == "/api/web/app/bot/quote" -> c.ok(quote(c, plan(c.str("plan_id")), c.str("promo")).second)
            p == "/api/web/checkout" -> if (c.str("kind") == "topup") topup(c) else checkout(c, false)
            p == "/api/web/app/bot/checkout" -> checkout(c, true)
            p == "/api/web/app/bot/order" -> c.ok(buildJsonObject { put("order", orderJson(order(c, c.str("order_id")), c.base)) })
            p == "/api/web/app/bot/cancel" -> cancel(c, c.str("order_id"))
            seg.size == 5 && p.startsWith("/api/web/order/") -> c.ok(orderJson(order(c, seg[4]), c.base))
            seg.size == 6 && p.startsWith("/api/web/order/") && seg[5] == "cancel" -> cancel(c, seg[4])
            p == "/api/web/tg/login/start" -> tgStart(c, null)
            p == "/api/web/tg/login/poll" -> tgPoll(c)
            p == "/api/web/tg/link" -> tgStart(c, c.account().id)
            p == "/api/web/app/pair" -> pair(c)
            p == "/api/web/app/login" -> appLogin(c)
            p == "/api/web/app/q" -> { batches += c.body; c.ok() }
            seg.size == 3 && seg[1] == "sub" -> feed(c, seg[2])
            seg.size == 4 && seg[1] == "sub" && seg[3] == "cabinet" -> cabinetLink(c, seg[2])
            seg.size == 4 && seg[1] == "sub" && seg[3] == "freeze" -> freeze(c, seg[2])
            seg.size == 3 && seg[1] == "pay" -> payPage(seg[2])
            seg.size == 4 && seg[1] == "tg" && seg[2] == "confirm" -> tgConfirm(seg[3], c.req.query["user"])
            p == "/transfer" -> page(200, "Перенос подписки", "Откройте Ghostly → Аккаунт → «Перенести подписку» и введите код ${c.req.query["code"].orEmpty()}.")
            else -> throw Refusal(404, "not_found", "Не найдено")
        }
    }

    // ── Accounts and sessions ──────────────────────────────────────────

    private fun signIn(c: Call, acc: WebAccount) {
        val s = WebSession(newId("ses_"), randomId(32, LOWER), acc.id, c.req.header("user-agent").orEmpty(), "127.0.0.1")
        sessions[s.token] = s
        c.session = s
        c.cookie = "=${s.token}"
    }

    /** A new guest account, signed in on this call. */
    private fun newGuest(c: Call): WebAccount =
        WebAccount(newId("acc_"), null, null, null, guest = true).also { accounts[it.id] = it; signIn(c, it) }

    private fun byLogin(login: String?) = accounts.values.firstOrNull { login != null && it.login.equals(login, true) }

    private fun register(c: Call): HttpResponse {
        val login = c.str("login")?.trim().orEmpty()
        val password = c.str("password").orEmpty()
        if (!Regex("[A-Za-z0-9_]{3,32}").matches(login)) throw Refusal(400, "bad_login", "Логин: от 3 до 32 латинских букв, цифр или _")
        if (password.length < 8) throw Refusal(400, "weak_password", "Пароль должен быть не короче 8 символов")
        if (!c.flag("consent")) throw Refusal(400, "consent", "Нужно согласие с условиями")
        if (byLogin(login) != null) throw Refusal(409, "login_taken", "Такой логин уже занят")
        // A guest (made by a purchase) becomes this account and keeps what it bought.
        val guest = c.account?.takeIf { it.guest }
        val acc = guest?.apply { this.login = login; this.password = password; this.guest = false }
            ?: WebAccount(newId("acc_"), login, password, null, guest = false).also { accounts[it.id] = it }
        signIn(c, acc)
        return c.ok()
    }

    private fun login(c: Call): HttpResponse {
        val acc = byLogin(c.str("login")?.trim())?.takeIf { it.password != null && it.password == c.str("password") }
            ?: throw Refusal(401, "bad_login", "Неверный логин или пароль")
        return c.ok(secondStepOr(c, acc))
    }

    /** A ticket for the TOTP step when [acc] has a secret, else a session at once. */
    private fun secondStepOr(c: Call, acc: WebAccount, extra: Map<String, String> = emptyMap()): JsonObject = buildJsonObject {
        put("ok", true)
        extra.forEach { (k, v) -> put(k, v) }
        if (acc.totpSecret != null) {
            val t = randomId(24, LOWER)
            tickets[t] = Pending(acc.id, now() + 5 * 60_000)
            put("need_totp", true); put("ticket", t)
        } else signIn(c, acc)
    }

    private fun loginTotp(c: Call): HttpResponse {
        val t = c.str("ticket")
        val p = tickets[t]?.takeIf { it.until > now() } ?: throw Refusal(401, "stale", "Начните вход заново")
        val acc = accounts.getValue(p.accountId)
        if (!Totp.verify(acc.totpSecret!!, c.str("code").orEmpty())) throw Refusal(401, "bad_code", "Неверный код")
        tickets.remove(t)
        signIn(c, acc)
        return c.ok()
    }

    private fun password(c: Call): HttpResponse {
        val acc = c.account()
        if (acc.password != null && acc.password != c.str("old")) throw Refusal(403, "bad_password", "Старый пароль неверный")
        val new = c.str("new").orEmpty()
        if (new.length < 8) throw Refusal(400, "weak_password", "Пароль должен быть не короче 8 символов")
        acc.password = new
        sessions.values.removeIf { it.accountId == acc.id && it !== c.session }
        return c.ok()
    }

    private fun revoke(c: Call): HttpResponse {
        val acc = c.account()
        val id = c.str("id")
        val gone = if (id == "all") sessions.values.removeIf { it.accountId == acc.id && it !== c.session }
            else sessions.values.removeIf { it.accountId == acc.id && it.id == id }
        if (!gone && id != "all") throw Refusal(404, "unknown_session", "Сессия не найдена")
        return c.ok()
    }

    // ── Subscriptions ──────────────────────────────────────────────────

    private fun newSub(owner: String?, plan: WebPlan, bot: Boolean): WebSub =
        WebSub(newId("sub_", 12), owner, plan.title, plan.id, now() + plan.days * DAY_MS, Seed.DEVICES, bot).also { s ->
            Seed.pools.forEach { (id, p) -> s.pools[id] = WebPool(p.base) }
            subs[s.id] = s
        }

    /** The caller's subscription named by sub_id, on the route of its kind (bot or site). */
    private fun ownSub(c: Call, bot: Boolean): WebSub {
        val acc = c.account()
        val s = subs[c.str("sub_id")]?.takeIf { it.owner == acc.id } ?: throw Refusal(404, "unknown_sub", "Подписка не найдена")
        if (s.bot != bot) throw Refusal(400, "wrong_route", if (s.bot) "Эта подписка из Telegram-бота" else "Эта подписка не из бота")
        return s
    }

    private fun trial(c: Call): HttpResponse {
        // Without a session the trial makes a guest account, once per client address.
        val acc = c.account ?: run {
            if (!trialAddresses.add(c.req.remote)) throw Refusal(409, "trial_used", "Пробный период уже был")
            newGuest(c)
        }
        if (acc.trialUsed) throw Refusal(409, "trial_used", "Пробный период уже был")
        acc.trialUsed = true
        newSub(acc.id, WebPlan("trial", "Пробный период", Seed.TRIAL_DAYS, 0), false).apply {
            trial = true; devices = 1; freezeBudget = 0
            pools.getValue("reg").limitGb = 10; pools.getValue("wl").limitGb = 2
        }
        return c.ok(state(c))
    }

    private fun extend(c: Call, bot: Boolean): HttpResponse {
        val s = ownSub(c, bot)
        val days = c.int("days") ?: 0
        if (days !in 1..365) throw Refusal(400, "bad_days", "Продлить можно на 1–365 дней")
        charge(c.account(), days * Seed.DAY, if (bot) "extend_days" else "web_extend", "${s.plan}: +$days дн.")
        s.expiry = maxOf(s.expiry, now()) + days * DAY_MS
        return c.ok()
    }

    private fun buyGb(c: Call, bot: Boolean): HttpResponse {
        val s = ownSub(c, bot)
        val id = c.str("pool") ?: "reg"
        val price = Seed.pools[id] ?: throw Refusal(400, "bad_pool", "Нет такого пула трафика")
        val pool = s.pools.getValue(id)
        val gb = c.int("gb") ?: 0
        if (gb < 1 || gb > price.max - pool.bought) throw Refusal(400, "bad_gb", "В этом месяце можно докупить до ${price.max - pool.bought} ГБ")
        charge(c.account(), gb * price.price, "pool_gb", "${price.title}: +$gb ГБ")
        pool.limitGb += gb
        pool.bought += gb
        return c.ok()
    }

    private fun buyDevices(c: Call, bot: Boolean): HttpResponse {
        val s = ownSub(c, bot)
        val count = c.int("count") ?: 0
        if (count < 1 || s.devices + count > Seed.DEVICES_MAX) throw Refusal(400, "devices_max", "Всего можно не больше ${Seed.DEVICES_MAX} устройств")
        charge(c.account(), count * Seed.DEVICE, "devices", "${s.plan}: +$count")
        s.devices += count
        return c.ok()
    }

    private fun device(c: Call, bot: Boolean, act: String?): HttpResponse {
        val s = ownSub(c, bot)
        val id = c.str("device")
        when (act) {
            "remove", "ban" -> {
                val d = s.hw.firstOrNull { it.id == id } ?: throw Refusal(404, "no_device", "Устройство не найдено")
                s.hw.remove(d)
                if (act == "ban") s.hwb += d
            }
            "unban" -> if (!s.hwb.removeIf { it.id == id }) throw Refusal(404, "no_device", "Устройство не найдено")
            else -> throw Refusal(400, "bad_act", "Неизвестное действие")
        }
        return c.ok()
    }

    private fun hide(c: Call): HttpResponse {
        val acc = c.account()
        val s = subs[c.str("sub_id")]?.takeIf { it.owner == acc.id } ?: throw Refusal(404, "unknown_sub", "Подписка не найдена")
        if (s.active) throw Refusal(409, "active", "Действующую подписку убрать нельзя")
        s.hidden = true
        return c.ok()
    }

    private fun transferNew(c: Call, bot: Boolean): HttpResponse {
        val s = ownSub(c, bot)
        transfers.entries.removeIf { it.value == s.id }
        val code = randomId(8, UPPER)
        transfers[code] = s.id
        return c.ok(buildJsonObject { put("ok", true); put("code", code); put("link", "${c.base}/transfer?code=$code") })
    }

    private fun claim(c: Call): HttpResponse {
        val acc = c.account()
        val code = c.str("code")?.trim()?.uppercase()
        val s = subs[transfers[code]] ?: throw Refusal(404, "bad_code", "Код переноса не найден")
        if (s.owner == acc.id) throw Refusal(409, "own", "Эта подписка уже ваша")
        transfers.remove(code)
        s.owner = acc.id
        s.hidden = false
        // The new owner starts with no devices: its first one becomes the trusted one.
        s.hw.clear(); s.hwb.clear()
        return c.ok(state(c))
    }

    // ── Devices, auto sign-in, pairing, freeze (the /sub/<id>/… routes) ──

    /** The request's device on [s], registered on first use; null with a reason code if refused. */
    private fun deviceOf(c: Call, s: WebSub): Pair<WebDevice?, String?> {
        val hwid = c.req.header("x-hwid")?.takeIf { it.isNotBlank() } ?: return null to "no_device_id"
        val key = MessageDigest.getInstance("SHA-256").digest(hwid.encodeToByteArray()).joinToString("") { "%02x".format(it) }.take(12)
        if (s.hwb.any { it.id == key }) return null to "revoked"
        s.hw.firstOrNull { it.id == key }?.let { return it to null }
        if (s.hw.size >= s.devices) return null to "device_not_registered"
        val d = WebDevice(key, c.req.header("x-device-model") ?: "?", c.req.header("x-device-os"), trusted = s.hw.isEmpty())
        s.hw += d
        return d to null
    }

    private fun feed(c: Call, id: String): HttpResponse {
        val s = subs[id] ?: throw Refusal(404, "unknown_sub", "Подписка не найдена")
        if (c.req.header("x-hwid") != null) {
            when (deviceOf(c, s).second) {
                "revoked" -> throw Refusal(403, "revoked", "Это устройство запрещено для подписки")
                "device_not_registered" -> throw Refusal(403, "devices_full", "Все места для устройств заняты")
            }
        }
        if (!s.active) throw Refusal(403, "expired", "Подписка закончилась")
        if (s.frozen) throw Refusal(403, "frozen", "Подписка заморожена")
        return HttpResponse(200, feed.body(s).toByteArray(), "text/plain; charset=utf-8")
    }

    private fun cabinetLink(c: Call, id: String): HttpResponse {
        fun link(url: String, login: Boolean, pair: Boolean, reason: String?, bot: Boolean) = c.ok(buildJsonObject {
            put("url", url); put("login", login); put("pair", pair); put("reason", reason); put("bot", bot)
        })
        val s = subs[id] ?: return link("${c.base}/", false, false, "unknown_sub", false)
        val (d, why) = deviceOf(c, s)
        if (d == null) return link("${c.base}/", false, false, why, s.bot)
        val owner = s.owner?.let { accounts[it] }
        // Without an owner the sub can be claimed, an untrusted device trusted, each after a sign-in.
        fun paired(kind: String, why: String): HttpResponse {
            val code = randomId(10, UPPER)
            pairs[code] = PairCode(kind, s.id, d.id, now() + 30 * 60_000)
            return link("${c.base}/app?pair=$code", false, true, why, s.bot)
        }
        if (owner == null) return paired("claim", "no_owner")
        if (owner.totpSecret != null) return link("${c.base}/", false, false, "totp", s.bot)
        if (!d.trusted) return paired("trust", "not_first_device")
        val code = randomId(16, UPPER)
        appCodes[code] = Pending(owner.id, now() + 5 * 60_000)
        return link("${c.base}/app?app=$code", true, false, null, s.bot)
    }

    private fun appLogin(c: Call): HttpResponse {
        val p = appCodes.remove(c.str("code"))?.takeIf { it.until > now() } ?: throw Refusal(401, "stale", "Ссылка входа устарела")
        signIn(c, accounts.getValue(p.accountId))
        return c.ok(state(c))
    }

    private fun pair(c: Call): HttpResponse {
        val acc = c.account()
        val code = c.str("code")
        val p = pairs[code]?.takeIf { it.until > now() } ?: throw Refusal(404, "stale", "Код привязки устарел")
        val s = subs.getValue(p.subId)
        if (!c.flag("confirm")) return c.ok(buildJsonObject {
            put("ok", true)
            putJsonObject("pair") { put("kind", p.kind); put("device", s.hw.firstOrNull { it.id == p.deviceId }?.model ?: ""); put("plan", s.plan) }
        })
        if (p.kind == "claim") {
            if (s.owner != null && s.owner != acc.id) throw Refusal(409, "owned", "Подписка уже привязана к другому аккаунту")
            s.owner = acc.id
        } else if (s.owner != acc.id) throw Refusal(403, "not_owner", "Это подписка другого аккаунта")
        s.hw.firstOrNull { it.id == p.deviceId }?.trusted = true
        pairs.remove(code)
        return c.ok()
    }

    private fun freeze(c: Call, id: String): HttpResponse {
        val s = subs[id] ?: throw Refusal(404, "unknown_sub", "Подписка не найдена")
        val (d, why) = deviceOf(c, s)
        val site = mapOf("url" to "${c.base}/#cabinet")
        if (why == "no_device_id") throw Refusal(400, "no_device_id", "Приложение не назвало устройство", site)
        if (d == null || !d.trusted) throw Refusal(403, "not_owner_device", "Заморозкой управляют с устройства владельца или в кабинете на сайте", site)
        val message = when (c.str("op")) {
            "status" -> ""
            "freeze" -> {
                when (freezeReason(s)) {
                    "frozen" -> throw Refusal(409, "frozen", "Подписка уже заморожена")
                    "trial" -> throw Refusal(409, "trial", "Пробный период заморозить нельзя")
                    "expired" -> throw Refusal(409, "expired", "Подписка закончилась")
                    "budget" -> throw Refusal(409, "budget", "Дни заморозки закончились")
                }
                val days = minOf(FREEZE_DAYS, s.freezeBudget)
                s.freezeBudget -= days
                s.frozenUntil = now() + days * DAY_MS
                // While frozen the term stands still.
                s.expiry += days * DAY_MS
                "Подписка заморожена на $days дн."
            }
            "unfreeze" -> {
                if (!s.frozen) throw Refusal(409, "not_frozen", "Подписка не заморожена")
                val unused = ((s.frozenUntil - now()) / DAY_MS).toInt()
                s.freezeBudget += unused
                s.expiry -= unused * DAY_MS
                s.frozenUntil = 0
                "Подписка разморожена"
            }
            else -> throw Refusal(400, "bad_op", "Неизвестное действие")
        }
        val reason = freezeReason(s)
        return c.ok(buildJsonObject {
            put("ok", true); put("message", message)
            putJsonObject("freeze") {
                put("frozen", s.frozen); put("until_ms", if (s.frozen) s.frozenUntil else 0L)
                put("budget_left_days", s.freezeBudget); put("freeze_days", FREEZE_DAYS); put("budget_days", FREEZE_BUDGET)
                put("can_freeze", reason.isEmpty()); put("reason", reason); put("next_days", minOf(FREEZE_DAYS, s.freezeBudget))
            }
        })
    }

    private fun freezeReason(s: WebSub) = when {
        s.frozen -> "frozen"
        s.trial -> "trial"
        !s.active -> "expired"
        s.freezeBudget <= 0 -> "budget"
        else -> ""
    }

    // ── Money: quotes, checkout, orders ────────────────────────────────

    private fun plan(id: String?) = Seed.plans.firstOrNull { it.id == id } ?: throw Refusal(404, "unknown_plan", "Тариф не найден")

    /** The total of [plan] with [promo], and the Quote reply. */
    private fun quote(c: Call, plan: WebPlan, promo: String?): Pair<Int, JsonObject> {
        val code = promo?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        if (code != null && code != Seed.PROMO) throw Refusal(400, "bad_promo", "Промокод не найден")
        val percent = if (code != null) Seed.PROMO_PERCENT else 0
        val discount = plan.amount * percent / 100
        val total = plan.amount - discount
        return total to buildJsonObject {
            put("ok", true); put("base", plan.amount); put("percent", percent)
            put("discount", discount); put("total", total); put("amount", total)
        }
    }

    private fun checkout(c: Call, bot: Boolean): HttpResponse {
        val plan = plan(c.str("plan_id"))
        val sub = if (bot || c.str("sub_id") != null) ownSub(c, bot) else null
        val total = quote(c, plan, c.str("promo")).first
        // A purchase without an account makes a guest account and signs it in.
        val acc = c.account ?: newGuest(c)
        val fromBalance = if (c.flag("use_balance")) minOf(acc.balance, total) else 0
        if (fromBalance > 0) charge(acc, fromBalance, "web_order_balance", plan.title)
        val o = WebOrder(newId("ord_"), acc.id, "plan", total - fromBalance, plan.title, plan.id, sub?.id, c.str("promo")?.trim()?.uppercase(), fromBalance, bot)
        orders[o.id] = o
        if (o.amount == 0) {
            provision(o)
            return c.ok(buildJsonObject { put("ok", true); putJsonObject("order") { put("id", o.id); put("amount", 0); put("status", o.status) } })
        }
        return awaitPayment(c, o)
    }

    private fun topup(c: Call): HttpResponse {
        val acc = c.account()
        val amount = c.int("amount") ?: 0
        if (amount !in Seed.TOPUP_MIN..Seed.TOPUP_MAX) throw Refusal(400, "bad_amount", "Сумма пополнения: от ${Seed.TOPUP_MIN} до ${Seed.TOPUP_MAX} ₽")
        val o = WebOrder(newId("ord_"), acc.id, "topup", amount, "Пополнение баланса", null, null, null, 0, false)
        orders[o.id] = o
        return awaitPayment(c, o)
    }

    /** The billing stand-in: the order waits for a payment its page never takes. */
    private fun awaitPayment(c: Call, o: WebOrder) = c.ok(buildJsonObject {
        put("ok", true); put("redirect", "${c.base}/pay/${o.id}")
        putJsonObject("order") { put("id", o.id); put("amount", o.amount) }
    })

    /** Provisions the orders a test has marked "paid" and issues them. */
    private fun settlePaid() {
        orders.values.filter { it.status == "paid" }.forEach { provision(it) }
    }

    private fun provision(o: WebOrder) {
        val acc = accounts.getValue(o.accountId)
        if (o.kind == "topup") {
            credit(acc, o.amount, "web_topup", null)
        } else {
            val plan = plan(o.planId)
            val s = subs[o.subId]
            if (s == null) newSub(acc.id, plan, o.bot)
            else {
                s.expiry = maxOf(s.expiry, now()) + plan.days * DAY_MS
                s.plan = plan.title; s.planId = plan.id; s.trial = false; s.freezeBudget = FREEZE_BUDGET
            }
        }
        o.status = "issued"
    }

    private fun order(c: Call, id: String?): WebOrder =
        orders[id]?.takeIf { it.accountId == c.account?.id } ?: throw Refusal(404, "unknown_order", "Заказ не найден")

    private fun cancel(c: Call, id: String?): HttpResponse {
        val o = order(c, id)
        if (o.status != "awaiting" && o.status != "new") throw Refusal(409, "not_open", "Заказ уже нельзя отменить")
        o.status = "cancelled"
        if (o.balanceUsed > 0) credit(accounts.getValue(o.accountId), o.balanceUsed, "order_balance", o.title)
        return c.ok()
    }

    private fun charge(acc: WebAccount, amount: Int, type: String, note: String?) {
        if (acc.balance < amount) throw Refusal(402, "no_balance", "Недостаточно средств на балансе: нужно $amount ₽")
        acc.balance -= amount
        acc.history += HistoryEntry(-amount, type, note, now() / 1000)
    }

    private fun credit(acc: WebAccount, amount: Int, type: String, note: String?) {
        acc.balance += amount
        acc.history += HistoryEntry(amount, type, note, now() / 1000)
    }

    // ── Telegram stand-in ──────────────────────────────────────────────

    private fun tgStart(c: Call, linkFor: String?): HttpResponse {
        val code = randomId(10, UPPER)
        tgCodes[code] = TgCode(randomId(24, LOWER), linkFor, now() + 300_000)
        return c.ok(buildJsonObject {
            put("ok", true); put("code", code); put("poll", tgCodes.getValue(code).poll); put("bot", Seed.BOT)
            put("tg", "tg://resolve?domain=${Seed.BOT}&start=${if (linkFor == null) "login" else "link"}_$code")
            put("web", "${c.base}/tg/confirm/$code"); put("ttl", 300)
        })
    }

    private fun tgPoll(c: Call): HttpResponse {
        val code = c.str("code")
        val t = tgCodes[code]?.takeIf { it.until > now() && it.poll == c.str("poll") && it.linkFor == null }
            ?: return c.ok(buildJsonObject { put("status", "expired") })
        val user = t.user ?: return c.ok(buildJsonObject { put("status", "pending") })
        tgCodes.remove(code)
        val acc = accounts.values.firstOrNull { it.tg?.username == user }
            ?: WebAccount(newId("acc_"), null, null, null, guest = false).also { it.tg = TgUser(user, now() / 1000); accounts[it.id] = it }
        return c.ok(secondStepOr(c, acc, mapOf("status" to "ok")))
    }

    /** The page behind a Telegram "web" link: opening it stands for the tap in Telegram. */
    private fun tgConfirm(code: String, user: String?): HttpResponse {
        val t = tgCodes[code]?.takeIf { it.until > now() } ?: return page(404, "Telegram", "Ссылка устарела.")
        val name = user?.takeIf { it.isNotBlank() } ?: Seed.TG_USER
        if (t.linkFor == null) {
            t.user = name
            return page(200, "Telegram", "Вход подтверждён как @$name. Это заглушка Telegram: вернитесь в приложение.")
        }
        if (accounts.values.any { it.tg?.username == name && it.id != t.linkFor }) return page(409, "Telegram", "Этот Telegram уже привязан к другому аккаунту.")
        // A linked Telegram secures a guest, as a login does.
        accounts.getValue(t.linkFor).apply { tg = TgUser(name, now() / 1000); guest = false }
        tgCodes.remove(code)
        return page(200, "Telegram", "Telegram @$name привязан. Это заглушка Telegram: вернитесь в приложение.")
    }

    private fun payPage(id: String): HttpResponse {
        val o = orders[id] ?: return page(404, "Оплата", "Заказ не найден.")
        return page(200, "Оплата", "Заказ ${o.id}: ${o.title}, ${o.amount} ₽, статус «${o.status}». " +
            "Это заглушка платёжной системы Ghostly: она не принимает деньги, и заказ не оплатится. Отменить его можно в приложении.")
    }

    private fun page(status: Int, title: String, text: String) = HttpResponse(
        status,
        "<!doctype html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><p>$text</p></body></html>".toByteArray(),
        "text/html; charset=utf-8",
    )

    // ── State ──────────────────────────────────────────────────────────

    private fun state(c: Call): JsonObject = buildJsonObject {
        val acc = c.account
        put("ok", true); put("auth", acc != null); put("trial", acc?.let { !it.trialUsed } ?: (c.req.remote !in trialAddresses))
        put("bot", Seed.BOT); put("bridge", true); put("popular", Seed.POPULAR)
        putJsonObject("prices") {
            put("day", Seed.DAY); put("gb", Seed.GB); put("gb_month_max", Seed.GB_MONTH_MAX)
            put("device", Seed.DEVICE); put("devices_max", Seed.DEVICES_MAX)
            putJsonObject("pools") {
                Seed.pools.forEach { (id, p) -> putJsonObject(id) { put("title", p.title); put("price", p.price); put("base", p.base); put("max", p.max) } }
            }
        }
        putJsonObject("topup") { put("min", Seed.TOPUP_MIN); put("max", Seed.TOPUP_MAX) }
        put("plans", buildJsonArray { Seed.plans.forEach { p -> add(buildJsonObject { put("id", p.id); put("title", p.title); put("days", p.days); put("amount", p.amount) }) } })
        if (acc == null) return@buildJsonObject
        putJsonObject("account") {
            put("id", acc.id); put("login", acc.login); put("guest", acc.guest); put("totp", acc.totpSecret != null); put("created", acc.created)
            acc.tg?.let { tg -> putJsonObject("tg") { put("username", tg.username); put("since", tg.since) } }
        }
        put("balance", acc.balance.toDouble())
        put("history", buildJsonArray { acc.history.asReversed().forEach { h -> add(buildJsonObject { put("delta", h.delta); put("type", h.type); put("note", h.note); put("ts", h.ts) }) } })
        val own = subs.values.filter { it.owner == acc.id && !it.hidden }
        put("subs", buildJsonArray { own.forEach { add(subJson(c, it)) } })
        val mine = orders.values.filter { it.accountId == acc.id }
        put("orders", buildJsonArray { mine.filter { !it.bot }.forEach { add(orderJson(it, c.base)) } })
        putJsonObject("ref") { put("code", acc.refCode); put("link", "${c.base}/?ref=${acc.refCode}"); put("count", 0); put("earned", 0) }
        put("sessions", buildJsonArray {
            sessions.values.filter { it.accountId == acc.id }.forEach { s ->
                add(buildJsonObject { put("id", s.id); put("ua", s.ua); put("ip", s.ip); put("last", s.last); put("current", s === c.session) })
            }
        })
        if (own.any { it.bot }) putJsonObject("bot_state") {
            putJsonObject("prices") { Seed.plans.forEach { p -> putJsonObject(p.id) { put("base", p.amount); put("percent", 0); put("amount", p.amount) } } }
            put("discount_left", 0)
            mine.lastOrNull { it.bot && it.status == "awaiting" }?.let { put("pending", orderJson(it, c.base)) }
        }
    }

    private fun subJson(c: Call, s: WebSub) = buildJsonObject {
        put("id", s.id); put("plan", s.plan); put("plan_id", s.planId); put("expiry", s.expiry); put("active", s.active)
        put("traffic_gb", s.pools.values.sumOf { it.limitGb }); put("used", s.pools.values.sumOf { it.used })
        put("devices", s.devices); put("url", "${c.base}/sub/${s.id}"); put("bot", s.bot)
        putJsonObject("pools") {
            put("cycle_end", s.cycleEnd); put("unlimited", false)
            s.pools.forEach { (id, p) ->
                val price = Seed.pools.getValue(id)
                putJsonObject(id) {
                    put("title", price.title); put("used", p.used); put("limit_gb", p.limitGb); put("topup_left", price.max - p.bought)
                    put("price", price.price); put("blocked", p.used >= p.limitGb * 1_073_741_824L)
                }
            }
        }
        put("hw", devicesJson(s.hw)); put("hwb", devicesJson(s.hwb))
    }

    private fun devicesJson(list: List<WebDevice>) = JsonArray(list.map { d ->
        buildJsonObject { put("id", d.id); put("model", d.model); put("os", d.os); put("active", true) }
    })

    private fun orderJson(o: WebOrder, base: String) = buildJsonObject {
        put("id", o.id); put("kind", o.kind); put("amount", o.amount); put("status", o.status); put("title", o.title)
        put("created", o.created); put("promo", o.promo); put("balance_used", o.balanceUsed)
        if (o.status == "awaiting") put("url", "$base/pay/${o.id}")
    }

    private fun now() = System.currentTimeMillis()

    private fun newId(prefix: String, n: Int = 10) = prefix + randomId(n, LOWER)
}
