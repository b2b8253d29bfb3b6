/*
 * Serializable plan record: id, title, days and amount.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are missing.
 */
@Serializable
data class Plan(
    val id: String = "",
    val title: String = "",
    val days: Int = 0,
    val amount: Int = 0,
)
