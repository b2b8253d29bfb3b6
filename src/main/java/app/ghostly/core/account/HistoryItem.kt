/*
 * One account history entry; every field has a default, so sparse JSON still decodes.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class HistoryItem(
    val delta: Int = 0,
    val type: String = "",
    val note: String? = null,
    val ts: Long = 0,
)
