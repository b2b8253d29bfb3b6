/*
 * Requests a transfer link for a subscription, picking the bot or site endpoint from sub.bot.
 */
package app.ghostly.core.account

/**
 * Перенос подписки: получить ссылку переноса.
 * Бот: POST /api/web/app/bot/transfer; сайт: POST /api/web/transfer/new.
 */
suspend fun Cabinet.transfer(sub: CabinetSub): Pair<String?, String?> =
    try {
        val body = if (sub.bot) api.post("/api/web/app/bot/transfer", jsonOf("sub_id" to sub.id))
                   else         api.post("/api/web/transfer/new", jsonOf("sub_id" to sub.id))
        // Success yields the link with a null error; a CabinetException yields a null link and its
        // message.
        string(body, "link") to null
    } catch (e: CabinetException) {
        null to e.message
    }
