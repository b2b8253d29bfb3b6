package app.ghostly.core.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tariff prices.
 */
@Serializable
data class Prices(
    val day: Int = 0,
    val gb: Int = 0,
    @SerialName("gb_month_max")
    val gbMonthMax: Int = 0,
    val device: Int = 0,
    /** Max total devices. */
    @SerialName("devices_max")
    val devicesMax: Int = 10,
    /** Pool prices keyed by pool. */
    val pools: Map<String, PoolPrice> = emptyMap(),
)
