/*
 * Serializable account record in which every field has a default, so decoding tolerates missing
 * keys.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized key for backupLeft is backup_left.
 */
@Serializable
data class Account(
    val id: String = "",
    val login: String? = null,
    val guest: Boolean = false,
    val totp: Boolean = false,
    val created: Long = 0,
    @SerialName("backup_left") val backupLeft: Int = 0,
    val tg: TgLink? = null,
)
