/*
 * Turns a cabinet refusal into a Refused result with an optional link, and builds the freeze rule
 * lines shown from a FreezeState.
 */
package app.ghostly.core.account

import app.ghostly.core.sub.GhostlyDomains
import app.ghostly.i18n.L10n
import app.ghostly.i18n.tr
import kotlinx.serialization.json.JsonPrimitive

/**
 * Разбор отказа в заморозке и текст правил заморозки.
 */
object Freeze {
    const val FREEZE = "freeze"
    const val UNFREEZE = "unfreeze"
    const val STATUS = "status"

    /** Коды отказа, для которых ссылка из ответа ведёт на сайт. */
    private val GO_TO_SITE = setOf("not_owner_device", "no_device_id")

    /**
     * Ссылка из тела ответа берётся только для кодов из [GO_TO_SITE],
     * только по https и только на наш домен; иначе — null.
     */
    fun refused(e: CabinetException): FreezeResult.Refused {
        // A missing or non-primitive "url" field yields null, and so does any url failing the
        // code, https or domain check.
        val url = (e.body?.get("url") as? JsonPrimitive)?.content
            ?.takeIf { e.code in GO_TO_SITE && it.startsWith("https://") && GhostlyDomains.isOurs(it) }
        // A refusal without a message still gets an empty string.
        return FreezeResult.Refused(e.message ?: "", url)
    }

    /**
     * The duration uses nextDays when it is positive, otherwise freezeDays. For example, nextDays
     * 0 and freezeDays 14 give 14 for both the number and the plural form.
     */
    fun rules(s: FreezeState): List<String> = listOf(
        tr(
            "Заморозка длится {0} {1} и снимется сама",
            s.nextDays.takeIf { it > 0 } ?: s.freezeDays,
            L10n.plural(s.nextDays.takeIf { it > 0 } ?: s.freezeDays, "день", "дня", "дней"),
        ),
        tr("Пока подписка заморожена, VPN не работает ни на одном устройстве, а её срок стоит на месте"),
        tr("Разморозить можно в любой момент: неиспользованные дни вернутся в запас. После окончания можно заморозить снова"),
        tr("Всего до {0} дней заморозки за оплаченный срок, осталось {1}", s.budgetDays, s.budgetLeftDays),
    )
}
