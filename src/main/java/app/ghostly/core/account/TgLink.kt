/*
 * Serializable Telegram link; a missing username decodes as null and a missing since as zero.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class TgLink(val username: String? = null, val since: Long = 0)
