package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** Устройство, привязанное к аккаунту. */
@Serializable
data class Device(
    val id: String = "",
    val model: String = "",
    val os: String? = null,
    val ago: String? = null,
    val active: Boolean = true,
)
