/*
 * Declares a module-internal constant holding the bot username.
 */
package app.ghostly.core.account

internal const val GHOSTLY_BOT = "GhostlyVPNruBot"          // имя нашего бота
