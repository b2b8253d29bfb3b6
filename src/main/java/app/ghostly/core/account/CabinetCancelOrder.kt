/*
 * Cancels an order through the cabinet API: the bot route sends the order id in a JSON body, the
 * site route puts it in the path.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

/** Отменить заказ; бот и сайт — разные вызовы. */
suspend fun Cabinet.cancelOrderCall(bot: Boolean, order: Order): JsonObject {
    return if (bot) {
        api.post("/api/web/app/bot/cancel", jsonOf("order_id" to order.id))
    } else {
        api.post("/api/web/order/${order.id}/cancel")
    }
}
