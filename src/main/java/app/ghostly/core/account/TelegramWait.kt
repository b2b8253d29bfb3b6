/*
 * Pairs a TgLogin with when the wait began, which defaults to Cabinet.now() at construction.
 */
package app.ghostly.core.account

data class TelegramWait(val login: TgLogin, val startedAt: Long = Cabinet.now())
