/*
 * Serializable pool snapshot; fields absent from the input decode to zero, false or null.
 */
package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubPools(
    @SerialName("cycle_end") val cycleEnd: Long = 0,
    val unlimited: Boolean = false,
    val reg: Pool? = null,
    val wl: Pool? = null,
) {
    /**
     * Lists only the pools that are set, reg before wl, and is empty when both are null.
     */
    fun all(): List<Pair<String, Pool>> = listOfNotNull(
        reg?.let { "reg" to it }, wl?.let { "wl" to it },
    )
}
