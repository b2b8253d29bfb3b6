package app.ghostly.core.account

import kotlinx.serialization.Serializable

/** Price entry for one pool in [Prices.pools]. */
@Serializable
data class PoolPrice(
    val title: String = "",
    val price: Int = 0,
    val base: Int = 0,
    val max: Int = 0,
)
