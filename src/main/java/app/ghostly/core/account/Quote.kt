/*
 * Holds five integer price figures; any field missing when deserializing becomes zero.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val discount: Int = 0,
    val total: Int = 0,
    val amount: Int = 0,
    val percent: Int = 0,
    val base: Int = 0,
)
