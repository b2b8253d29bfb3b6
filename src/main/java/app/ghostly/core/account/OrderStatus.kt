/*
 * Serializable order record whose defaults let absent fields decode as empty, zero or null.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class OrderStatus(
    val status: String = "",
    val title: String? = null,
    val amount: Int = 0,
    val url: String? = null,
)
