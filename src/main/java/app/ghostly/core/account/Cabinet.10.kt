/*
 * Turns account-related links, URLs and server reason codes into values the app can act on or show
 * to the user. All members are stateless companion functions and can be called in any order, with
 * no instance needed. linkTarget routes a link by scheme, then host, then fragment, and returns an
 * action plus an optional sub id. subIdOf pulls a sub id out of a URL, and reasonText maps reason
 * codes to translated messages through tr.
 */
package app.ghostly.core.account

import app.ghostly.core.GhostlyController
import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.i18n.tr
import java.util.Locale

// Account cabinet: a private auto-login state holder, plus the companion helpers that read sub ids,
// device keys, link targets and user-facing reason texts.
class Cabinet {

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
