/*
 * Sends a device action for a subscription, choosing the route from the subscription's own bot
 * flag.
 */
package app.ghostly.core.account

import kotlinx.serialization.json.JsonObject

/**
 * Управление устройством подписки — по API.
 * Бот: POST /api/web/app/bot/device с act.
 * Сайт: POST /api/web/device/<act> {sub_id, device}.
 */
suspend fun Cabinet.deviceCall(sub: CabinetSub, api: CabinetApi, device: Device, act: String): JsonObject {
    return if (sub.bot) {
        api.post(
            "/api/web/app/bot/device",
            jsonOf("sub_id" to sub.id, "device" to device.id, "act" to act),
        )
    } else {
        // On the site route act is put into the path as is, while the bot route sends it as a body
        // field.
        api.post(
            "/api/web/device/$act",
            jsonOf("sub_id" to sub.id, "device" to device.id),
        )
    }
}
