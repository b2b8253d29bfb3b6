/*
 * Previews a plan's price with a promo code, returning either the decoded quote or the error
 * message, never both.
 */
package app.ghostly.core.account

/**
 * Предпросмотр цены с промокодом.
 * Бот: POST /api/web/app/bot/quote; сайт: POST /api/web/promo.
 */
suspend fun Cabinet.quoteCall(sub: CabinetSub?, api: CabinetApi, plan: Plan, promo: String): Pair<Quote?, String?> =
    try {
        // A null sub takes the site route; the trimmed promo goes under "promo" for the bot but
        // "code" for the site.
        val body = if (sub != null && sub.bot) {
            api.post("/api/web/app/bot/quote", jsonOf("plan_id" to plan.id, "promo" to promo.trim()), true)
        } else {
            api.post("/api/web/promo", jsonOf("plan_id" to plan.id, "code" to promo.trim()), true)
        }
        api.decode(Quote.serializer(), body) to null
    } catch (e: CabinetException) {
        null to e.message
    }
