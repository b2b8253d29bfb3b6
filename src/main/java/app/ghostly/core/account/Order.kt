/*
 * Holds one serializable order record in which every field has a default, so keys absent from the
 * input decode to empty, zero or null values.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only balanceUsed is renamed when serialized, to balance_used; every other property uses its own
 * name as its key.
 */
@Serializable
data class Order(
    val id: String = "",
    val kind: String = "plan",
    val amount: Int = 0,
    val status: String = "",
    val url: String? = null,
    val title: String? = null,
    val created: Long = 0,
    val promo: String? = null,
    @SerialName("balance_used") val balanceUsed: Int = 0,
) {
    /** True while the order is still unpaid: status "new" or "awaiting". */
    val open: Boolean get() = status == "new" || status == "awaiting"
}
