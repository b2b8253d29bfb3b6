/*
 * Replies of the Ghostly account endpoints that sit beside the cabinet's own state.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** Ответы аккаунта Ghostly. */
object GhostlyAccount {
    /**
     * Reply of /sub/<id>/cabinet: the cabinet [url] (with the one-time app code and maybe a pair
     * code in its query), whether it signs in ([login]) and carries a pair code ([pair]), else the
     * [reason] code; [bot] marks a subscription bought through the Telegram bot.
     */
    @Serializable
    data class Link(
        val url: String = "",
        val login: Boolean = false,
        val pair: Boolean = false,
        val reason: String? = null,
        val bot: Boolean = false,
    )
}
