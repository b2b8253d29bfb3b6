/*
 * Serializable Telegram sign-in as /api/web/tg/login/start returns it: the code and poll token the
 * app polls with, the bot's name, the tg:// and web links, and the ttl in seconds.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class TgLogin(
    val code: String = "",
    val poll: String = "",
    val bot: String = "",
    val tg: String = "",
    val web: String = "",
    /** Срок входа, в секундах. */
    val ttl: Long = 300,
)
