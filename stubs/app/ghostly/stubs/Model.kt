/*
 * Stand-in for the Ghostly web backend: the records of its in-memory state (accounts, sessions,
 * subscriptions with their devices and traffic pools, orders, history) and the seed price list.
 * Nothing is stored on disk; passwords are kept as given, since nothing here is a real account.
 */
package app.ghostly.stubs

import java.security.SecureRandom
import java.util.UUID

/** One tariff plan: [days] of access for [amount] roubles. */
class WebPlan(val id: String, val title: String, val days: Int, val amount: Int)

/** One traffic pool of the price list: roubles per GB, GB given with a plan, GB buyable per cycle. */
class WebPoolPrice(val title: String, val price: Int, val base: Int, val max: Int)

/** One balance change; [ts] in epoch seconds. */
class HistoryEntry(val delta: Int, val type: String, val note: String?, val ts: Long)

/** A Telegram user known to the stand-in; [since] in epoch seconds. */
class TgUser(val username: String, val since: Long)

/** An account; [login] and [password] are null for guests and Telegram-only accounts. */
class WebAccount(val id: String, var login: String?, var password: String?, val totpSecret: String?, var guest: Boolean) {
    /** Creation time, epoch seconds. */
    val created: Long = System.currentTimeMillis() / 1000
    var balance: Int = 0
    /** Newest last. */
    val history = mutableListOf<HistoryEntry>()
    var tg: TgUser? = null
    var trialUsed = false
    val refCode: String = randomId(8, UPPER)
}

/** A signed-in session: [token] is the cookie value, [id] the public id of the session list. */
class WebSession(val id: String, val token: String, val accountId: String, var ua: String, var ip: String) {
    /** Last use, epoch seconds. */
    var last: Long = System.currentTimeMillis() / 1000
}

/** A device that used the `/sub/<id>/…` routes; [id] is the client's deviceKey of its hwid. */
class WebDevice(val id: String, val model: String, val os: String?, var trusted: Boolean)

/** A traffic pool of one subscription: [used] in bytes, [bought] GB bought in this cycle. */
class WebPool(var limitGb: Int, var used: Long = 0, var bought: Int = 0)

/** A subscription; [expiry] and [frozenUntil] in epoch ms, [owner] an account id or null. */
class WebSub(val id: String, var owner: String?, var plan: String, var planId: String?, var expiry: Long, var devices: Int, val bot: Boolean) {
    var hidden = false
    var trial = false
    /** Registered devices; the first one is trusted, later ones once trusted by pairing. */
    val hw = mutableListOf<WebDevice>()
    /** Banned devices. */
    val hwb = mutableListOf<WebDevice>()
    val pools = linkedMapOf<String, WebPool>()
    var cycleEnd: Long = System.currentTimeMillis() + 30 * DAY_MS
    /** Freeze days left of the paid term. */
    var freezeBudget = FREEZE_BUDGET
    var frozenUntil = 0L
    /** Credentials of the share links. */
    val uuid: String = UUID.randomUUID().toString()
    val secret: String = randomId(16, LOWER)

    /** Frozen until [frozenUntil]: the feed is refused meanwhile. */
    val frozen: Boolean get() = frozenUntil > System.currentTimeMillis()
    /** Not expired ([expiry] <= 0 never expires). */
    val active: Boolean get() = expiry <= 0 || expiry > System.currentTimeMillis()
}

/** An order: [status] is "awaiting" until it is cancelled or a test sets it to "paid" (then the
 *  backend provisions it and sets "issued"). */
class WebOrder(
    val id: String,
    val accountId: String,
    val kind: String,
    val amount: Int,
    val title: String,
    val planId: String?,
    val subId: String?,
    val promo: String?,
    val balanceUsed: Int,
    val bot: Boolean,
) {
    /** Creation time, epoch seconds. */
    val created: Long = System.currentTimeMillis() / 1000
    @Volatile var status: String = "awaiting"
}

const val DAY_MS = 86_400_000L
const val FREEZE_DAYS = 7
const val FREEZE_BUDGET = 30

/** Seeded price list. */
object Seed {
    val plans = listOf(
        WebPlan("m1", "1 месяц", 30, 199),
        WebPlan("m3", "3 месяца", 90, 499),
        WebPlan("m12", "12 месяцев", 365, 1690),
    )
    const val POPULAR = "m3"
    const val DAY = 7
    const val GB = 5
    const val GB_MONTH_MAX = 500
    const val DEVICE = 60
    const val DEVICES_MAX = 10
    const val DEVICES = 3
    val pools = linkedMapOf(
        "reg" to WebPoolPrice("Обычный трафик", 5, 200, 500),
        "wl" to WebPoolPrice("Белые списки", 15, 30, 100),
    )
    const val TOPUP_MIN = 10
    const val TOPUP_MAX = 100_000
    /** The one promo code and its discount in percent. */
    const val PROMO = "GHOST10"
    const val PROMO_PERCENT = 10
    const val TRIAL_DAYS = 3
    const val BOT = "GhostlyVPNruBot"
    /** The Telegram user whose tap the confirm page stands for when no ?user= is given. */
    const val TG_USER = "standin_user"
}

internal const val UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
internal const val LOWER = "abcdefghijklmnopqrstuvwxyz0123456789"
private val random = SecureRandom()

internal fun randomId(n: Int, alphabet: String): String = String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })
