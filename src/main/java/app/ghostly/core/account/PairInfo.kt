/*
 * Serializable pairing record whose three string fields each decode as empty when absent.
 */
package app.ghostly.core.account

import kotlinx.serialization.Serializable

@Serializable
data class PairInfo(
    val kind: String = "",
    val device: String = "",
    val plan: String = "",
)
